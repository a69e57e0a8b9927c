/*
 * Starts a new process of definition ko in package millano, taking its initial variables from the
 * current process. The static polaPrzypisanie table drives the copy: each key is a variable of the
 * new process, and its value names the field read from the current context. The new process is
 * created through the process service as user admin. Any exception is logged and rethrown so the
 * calling step fails.
 */
package com.talrarex.util.extension.P0050.zwwg;

import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0050UruchomProcesPKO 
{

	public static Logger log = Logger.getLogger(P0050UruchomProcesPKO.class);
	/**
	 * Every entry copies a field to a variable of the same name, except wybor_karty_kw, which
	 * receives numer_zlecenia.
	 */
	public static Map<String, String> polaPrzypisanie;
	static
	{
		polaPrzypisanie = new HashMap<String, String>();
		polaPrzypisanie.put("ilosc_wzorow_opakowan_skladajcych_sie_na_jeden_produkt","ilosc_wzorow_opakowan_skladajcych_sie_na_jeden_produkt");
		polaPrzypisanie.put("gramatura","gramatura");
		polaPrzypisanie.put("klient","klient");
		polaPrzypisanie.put("handlowiec","handlowiec");
		polaPrzypisanie.put("handlowiec_login","handlowiec_login");
		polaPrzypisanie.put("marka_produktu","marka_produktu");
		polaPrzypisanie.put("zlocenie", "zlocenie");
		polaPrzypisanie.put("tloczenie", "tloczenie");
		polaPrzypisanie.put("lakier_blysk_standard", "lakier_blysk_standard");
		polaPrzypisanie.put("lakier_uv", "lakier_uv");
		polaPrzypisanie.put("zlocenie_opis", "zlocenie_opis");
		polaPrzypisanie.put("tloczenie_opis", "tloczenie_opis");
		polaPrzypisanie.put("lakier_blysk_standard_opis", "lakier_blysk_standard_opis");
		polaPrzypisanie.put("lakier_uv_opis", "lakier_uv_opis");
		polaPrzypisanie.put("inne", "inne");
		polaPrzypisanie.put("wybor_karty_kw", "numer_zlecenia");
	}
	
	public static void execute(	AppParameter transaction, 
								AppParameter s_activityid, 
								AppParameter s_processid)throws ClassNotFoundException, Exception
	{
		try
		{
			String sProcessId = (String) s_processid.the_value;
			ProcessBuilderDefinition definition = new ProcessBuilderDefinition();
			ProcessService processService = ServiceFactory.getProcessService();
			
			//Pobranie mapy obecnego procesu
			Map<String, Object> processMapC =	processService.getProcessContext(sProcessId);
			
			definition.setPackageId("millano");
			definition.setCreator("admin");
			definition.setCreatorPassword("<admin-password>");
			definition.setProcessDefId("ko");
			Map<String, Object> variables = new HashMap<String,Object>();
			//Przepisanie pól obecnego procesu do zmiennych nowego procesu
			
			for(String varName : polaPrzypisanie.keySet())
			{
				// Fields that are absent or null in the current context are skipped, so the new
				// process starts without those variables rather than with null values.
				if(processMapC.get(polaPrzypisanie.get(varName)) != null)
				{
					log.debug("Przypisuję do zmiennej " + varName + ", wartość " + processMapC.get(polaPrzypisanie.get(varName)));
					variables.put(varName, processMapC.get(polaPrzypisanie.get(varName)));
				}
			}
			
			definition.setVariables(variables);
			
			// The new process id is only logged; it is not written into the current context.
			String sNewProcessId = processService.createProcess(definition);
			log.debug("Utworzyłem nowy process o id: " + sNewProcessId);
		}
		catch(Exception ex)
		{
			log.error("Utworzenie procesu nie powiodło się");
			log.error(ex.getMessage());
			throw ex;
		}
	}
}
