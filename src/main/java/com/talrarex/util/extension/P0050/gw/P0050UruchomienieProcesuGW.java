package com.talrarex.util.extension.P0050.gw;

import com.talrarex.util.extension.P0050.P0050Tools;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

/**
 * Start step: assigns the order number, fills in marketing data when the process starts in
 * marketing, and sets the card to AKTUALNA.
 */
public class P0050UruchomienieProcesuGW {
	
	public static Logger log = Logger.getLogger(P0050UruchomienieProcesuGW.class);
	
	public static void execute(AppParameter s_processid, AppParameter s_activityid, AppParameter transaction) throws Exception{
		SharkTransaction st = (SharkTransaction)transaction.the_value;
		String sProcessId = (String)s_processid.the_value;
		String sActivityId = (String)s_activityid.the_value;
		
		try{
			ProcessService processService = ServiceFactory.getProcessService();
			Map<String, Object> processContextMap = processService.getProcessContext(sProcessId);
			
			//ustawienie numeru zlecenia
			setNrZlecenia(processContextMap);
			
			String sMarketingLogin = (String)processContextMap.get("marketing_login");
			// An empty marketing_login means the process did not start from a C card. A missing
			// key throws, and the catch block logs and rethrows it, so the step fails.
			if(sMarketingLogin.equals("")){//jestesmy w marketingu i zapisujemy login i nazwisko do pol wykorzystywanych w innym miejscu
				log.debug("proces uruchomiony niezaleznie od karty C (start w marketingu)");
				String sInitiator = (String)processContextMap.get("Initiator");
				String sMarketing = P0050Tools.getRealNameForUserId(sInitiator);
				processContextMap.put("marketing_login", sInitiator);
				processContextMap.put("marketing_nazwisko", sMarketing);
				
			}else{
					//jestesmy w formularzu do tworzenia karty na podstawie karty C
					log.debug("proces uruchomiony z karty C");
			}
			String statusKarty = (String)processContextMap.get("status_karty");
			// The status is set only when the variable exists in the process definition.
			if(statusKarty!=null){
				processContextMap.put("status_karty", "AKTUALNA");
			}
			processService.setProcessContext(sProcessId, processContextMap);
		}catch(Exception e){
			log.error(e.getMessage(), e);
			throw e;
		}
	}
	
	/**
	 * Builds the order number as year_sequence, e.g. "2024_" with sequence "00017" gives
	 * "2024_00017". The sequence is keyed by the year prefix, so it restarts each year.
	 */
	private static void setNrZlecenia(Map<String, Object> processContextMap) {
		//numer zlecenia w postaci rok_kolejnyNumer
		String sRok = P0050Tools.getCurrentDate("yyyy");
		StringBuffer sb = new StringBuffer();
		sb.append(sRok);
		sb.append("_");
		String sNumer = P0050Tools.generateNextValue(sb.toString(),5);
		StringBuffer sb2 = new StringBuffer();
		sb2.append(sRok);
		sb2.append("_");
		sb2.append(sNumer);
		processContextMap.put("numer_zlecenia", sb2.toString());
	}
}
