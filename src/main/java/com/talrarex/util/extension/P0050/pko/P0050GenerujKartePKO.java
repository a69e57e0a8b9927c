package com.talrarex.util.extension.P0050.pko;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.util.extension.P0050.P0050OUData;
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
 * Klasa wykonująca wywołanie pdfgenerator w toolagencie procesu.
 * Generuje kartę na podstawie szablonu dokumentu "KO".
 */
public class P0050GenerujKartePKO {

    public static Logger log = Logger.getLogger(P0050GenerujKartePKO.class);
    /**
     * Wykonanie metody pdfgenerator dla procesu i aktywności przekazanych w argumentach.
     * @param transaction Obiekt transakcji zazwyczaj aktualna transakcja
     * @param s_activityid Wskazuje na activityid, obiekt AppParameter
     * @param s_processid Wskazuje na processid, obiekt AppParameter
     * @param s_docids Wskazuje numery dla produktów
     * @throws ClassNotFoundException
     * @throws Exception
     */
	public static void execute(AppParameter transaction, AppParameter s_activityid, AppParameter s_processid, AppParameter s_docids) throws ClassNotFoundException, Exception {
		String sProcessId = (String) s_processid.the_value;
		String sActivityId = (String) s_activityid.the_value;
    	SharkTransaction st = (SharkTransaction) transaction.the_value;
    	
    	// Template variables in the document are marked with "@".
    	Map<String,Object> optionalParameters = new HashMap<String,Object>();
    	
    	//znacznik zmiennych w szablonie
    	optionalParameters.put("variablesMarker","@");
    	
    	// One flag per template section, seven in all: sections 2, 4 and 6 are rendered as tables
    	// with headers. The list order must match the section order in the "KO" template.
    	List<Boolean> lWhichTables = new ArrayList<Boolean>();
    	lWhichTables.add(false);
    	lWhichTables.add(true);
    	lWhichTables.add(false);
    	lWhichTables.add(true);
    	lWhichTables.add(false);
    	lWhichTables.add(true);
    	lWhichTables.add(false);
    	
    	List<Boolean> lWhichHeaders = new ArrayList<Boolean>();
    	lWhichHeaders.add(false);
    	lWhichHeaders.add(true);
    	lWhichHeaders.add(false);
    	lWhichHeaders.add(true);
    	lWhichHeaders.add(false);
    	lWhichHeaders.add(true);
    	lWhichHeaders.add(false);
    	
    	optionalParameters.put("whichTables", lWhichTables);
    	optionalParameters.put("whichHeaders", lWhichHeaders);
    	
    	
    	ProcessService processService = ServiceFactory.getProcessService();
		Map<String, Object> mProcessMap = processService.getProcessContext(sProcessId);
		
		// This must run before generation so the PDF and the saved context both carry
		// realizator_login.
		ustawOsobeRozdzielajacaZamowienia(mProcessMap);

    	log.info("P0050GenerujKartePKO - processid: " + sProcessId + ", activityid: " + sActivityId);

		DBManagement dbm = new DBManagement();
		// Throws a NullPointerException on the next line if no template named "KO" exists.
		DocumentTemplateTable dtt = dbm.getDocumentTemplateByName("KO");
    	
		String sPath = dtt.getTemplatePath();

		P0050Tools p0050Tools = new P0050Tools();
		p0050Tools.generatePDF(sActivityId, sProcessId, mProcessMap, sPath, lWhichTables, lWhichHeaders, "C");
		
		// The context is written back after generation, so any changes made during generatePDF are
		// saved too.
		processService.setProcessContext(sProcessId,mProcessMap);
	}

    /**
     * Metoda ustawia, w przypadku braku, osobę, która realizuje zlecenie.
     * @param contextMap mapa zmiennych procesu
     */
	private static void ustawOsobeRozdzielajacaZamowienia(Map<String, Object> contextMap) {
		// The value must not be null; only an empty string triggers filling it in.
		String sRozdzielajacy = (String)contextMap.get("realizator_login");
		
		if(sRozdzielajacy.equals("")) {
			//realizator_login jest pusty, ustawiam na bazie informacji z role mapper
			String sListaRealizujacy=P0050OUData.getUsersForRole("realizujacy_zamowienie_na_karte_opakowania");
			String sListaRozdzielajacych=P0050OUData.getUsersForRole("rozdzielajacy_zamowienie_na_karte_opakowania");
			
			// Example: realizers "a;b" and distributors "c" give "a;b;c". With no realizers, only
			// the distributors are used.
			if(!sListaRealizujacy.equals("")) {
				sListaRealizujacy = sListaRealizujacy.concat(";").concat(sListaRozdzielajacych);
			}else {
				sListaRealizujacy = sListaRozdzielajacych;
			}
			contextMap.put("realizator_login", sListaRealizujacy);
		}
	}
}
