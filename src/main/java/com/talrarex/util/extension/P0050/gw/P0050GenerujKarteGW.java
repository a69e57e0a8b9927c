package com.talrarex.util.extension.P0050.gw;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.util.extension.P0050.P0050Tools;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

/**
 * Generates the D card PDF, archives the cards this one replaces, and saves the context.
 */
public class P0050GenerujKarteGW {
	
	public static Logger log = Logger.getLogger(P0050GenerujKarteGW.class);
	
	public static void execute(AppParameter transaction,
			AppParameter s_activityid,
			AppParameter s_processid,
			AppParameter s_docids) throws ClassNotFoundException, Exception{
		
		
		String sProcessId = (String)s_processid.the_value;
		String sActivityId = (String)s_activityid.the_value;
		SharkTransaction st = (SharkTransaction) transaction.the_value;
		
		
		//to sie przyda do optionalParameters
		Map<String, Object> optionalParameters = new HashMap<String, Object>();
        // Variables in the template are marked with "@".
        optionalParameters.put("variablesMarker", "@");

        // One flag per template table, in template order; here tables 2 to 5 of 6 are selected.
        // Its length must match the table count of the template.
        List<Boolean> lWhichTables = new ArrayList<Boolean>();
        lWhichTables.add(false);
        lWhichTables.add(true);
        lWhichTables.add(true);
        lWhichTables.add(true);
        lWhichTables.add(true);
        lWhichTables.add(false);
        
        // Header flags parallel the table flags and must keep the same length and order.
        List<Boolean> lWhichHeaders = new ArrayList<Boolean>();
        lWhichHeaders.add(false);
        lWhichHeaders.add(true);
        lWhichHeaders.add(true);
        lWhichHeaders.add(true);
        lWhichHeaders.add(true);
        lWhichHeaders.add(false);
        
        optionalParameters.put("whichTables", lWhichTables);
        optionalParameters.put("whichHeaders", lWhichHeaders);
		
        //pobieramy ProcessService
		ProcessService processService = ServiceFactory.getProcessService();
		//Przepisuje dwa razy bo to wcale nie jest to samo. Pierwszy to odczyt mappings drugi to zbiór mapowań
		Map<String, Object> contextMap = processService.getProcessContext(sProcessId);
		// This is a second, separate fetch. Changes made to contextMap (indeks_krajowy) are saved
		// but do not reach the PDF, which is filled from mappings.
		Map<String, Object> mappings = processService.getProcessContext(sProcessId);
		
		//sprawdzam, czy skopiowana została wartość z indeksu eksportowego
		String indeksKrajowy = (String)(contextMap.get("indeks_krajowy"));
		// Throws if indeks_krajowy is absent. A "-" counts as empty, and the export index is
		// copied only when it is non-empty.
		if(indeksKrajowy.equals("") || indeksKrajowy.equals("-")){
			String indeksEksportowy = (String) contextMap.get("indeks_eksportowy");
			if(indeksEksportowy!=null && !indeksEksportowy.equals("")){
				contextMap.put("indeks_krajowy",indeksEksportowy);
			}
		}
		
		// The order date is printed as the literal placeholder text, not as a real date.
		mappings.put("data_zamowienia","rrrr-mm-dd");
		
		//aktualna data
		mappings.put("data_wydruku", P0050Tools.getCurrentCalendarDate("yyyy-MM-dd HH:mm:ss"));
		//ten od przekazania na wydzialy
		String sLoginPrzekazanieNaWydzialy = (String)contextMap.get("laboratorium_login");
		mappings.put("przekazujacy_na_produkcje", P0050Tools.getRealNameForUserId(sLoginPrzekazanieNaWydzialy));
		
		mappings.put("wypelniajacy_specyfikacje", (String)contextMap.get("marketing_nazwisko"));
		
		
		P0050Tools p0050Tools = new P0050Tools();
		
		log.info("P0050GenerujKarteGW - processid: " + sProcessId + ", activityid: " + sActivityId);
		
		String templateName = "GW";
		
		//kiedy sa tworzone procesy ze "starymi" kartami, aby nie uzywac nowego szablonu (ze stanem magazynowym), tj. w sytuacji gdy nie ma nigdzie wypelnionego pola "stan"
		
		String sStanMagazynowy = (String)contextMap.get("stan_magazynowy_oj");
		
		// Only a missing key, not an empty value, selects GW_old. Processes created before the
		// stock field existed lack the key entirely.
		if(sStanMagazynowy == null){
			log.debug("stara wersja szablonu bez stanu magazynowego");
			templateName = "GW_old";
		}
		
		DBManagement dbm = new DBManagement();
		DocumentTemplateTable dtt = dbm.getDocumentTemplateByName(templateName);
		String sPath = dtt.getTemplatePath();
		
		log.info("ustawiam status karty");
		//zmieniamy status karty, do ktorej robimy update
		
		String GWCardNo = (String)contextMap.get("aktualizacja_karty_d");
		String KOCardNo = (String)contextMap.get("aktualizacja");
		
		// The KO number is not null-checked, unlike the GW number, so a missing "aktualizacja"
		// throws before the PDF is generated.
		if( GWCardNo != null && !GWCardNo.equals("") ){//jest aktualizowana karta GW: zmien stan dla niej na ARCHIWALNA
			P0050Tools.setStatusCard(GWCardNo,"ARCHIWALNA","D");
		}
		
		if( !KOCardNo.equals("") ){//jest aktualizowana karta KO: zmien stan dla niej na ARCHIWALNA
			P0050Tools.setStatusCard(KOCardNo,"ARCHIWALNA","C");
		}
		
		// Cards are archived before the PDF is generated, so a failure here leaves them
		// ARCHIWALNA.
		p0050Tools.generatePDF(sActivityId, sProcessId, mappings, sPath, lWhichTables, lWhichHeaders, "D");
		//w każdym razie pamiętamy o zapisaniu kontekstu do bazy
		processService.setProcessContext(sProcessId, contextMap);		
	}
}
