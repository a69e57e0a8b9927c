/*
 * Generates the KZ card document for a process step. It reads the process context through the
 * process service and takes the template path from the KZ template row in the database. When the
 * context leaves the order-distributor login empty, it fills that login in. It then passes the map
 * to P0050Tools.generatePDF and writes the same map back as the process context. The login is set
 * before the PDF call so that the document and the saved context both see it.
 */
package com.talrarex.util.extension.P0050.zkso;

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

public class P0050GenerujKarteZKSO {

	public static Logger log = Logger.getLogger(P0050GenerujKarteZKSO.class);
	
	public static void execute(AppParameter transaction, 
			AppParameter s_activityid, 
			AppParameter s_processid,
			AppParameter s_docids) throws ClassNotFoundException, Exception
	{
		
		String sProcessId = (String) s_processid.the_value;
		String sActivityId = (String) s_activityid.the_value;
		//Pobranie transakcji
		SharkTransaction st = (SharkTransaction) transaction.the_value;

		// Holds the @ variable marker and both lists, but only the two lists themselves reach
		// generatePDF below.
		Map<String, Object> optionalParameters = new HashMap<String, Object>();
		// zdefiniowanie co ma zastapic co, żeby w doc było można wpisywac np.
		// @imie@ @podsumowanie_imie@
		optionalParameters.put("variablesMarker", "@");

		// parametry whichTables i whichHeaders
		List<Boolean> lWhichTables = new ArrayList<Boolean>();
		// Each list holds a single false entry, and the same list objects are passed to
		// generatePDF.
		lWhichTables.add(false);
		List<Boolean> lWhichHeaders = new ArrayList<Boolean>();
		lWhichHeaders.add(false);

		optionalParameters.put("whichTables", lWhichTables);
		optionalParameters.put("whichHeaders", lWhichHeaders);
		
		ProcessService processService = ServiceFactory.getProcessService();
		Map<String, Object> mProcessMap =	processService.getProcessContext(sProcessId);
		
		DBManagement dbm = new DBManagement();
		// The template path is read without a null check, so a template row named KZ must exist.
		DocumentTemplateTable dtt = dbm.getDocumentTemplateByName("KZ");
		String sPath = dtt.getTemplatePath();
		
		//Sprawdzenie i ewentualne ustawienie osoby rozdzielającej zamówienia
		ustawOsobeRozdzielajacaZamowienia(mProcessMap); 
		
		P0050Tools p0050Tools = new P0050Tools();
		
		p0050Tools.generatePDF(sActivityId, sProcessId, mProcessMap, sPath, lWhichTables, lWhichHeaders, "B");
		log.info("P0050GenerujKarteZWWG - processid: " + sProcessId + ", activityid: " + sActivityId);
		// Saved after generation, so a distributor login filled in above is kept in the process
		// context.
		processService.setProcessContext(sProcessId, mProcessMap);

	}
	/**
	 * Znajduje loginy osob, które będą rozdzielać zamówienia.
	 * 
	 * @param contextMap
	 */
	private static void ustawOsobeRozdzielajacaZamowienia(Map<String, Object> contextMap)
	{
		// The context must hold a String here; only an empty string triggers the role lookup, and
		// any other value is left as it is.
		String sRozdzielajacy = (String) contextMap.get("zaopatrzenie_login");
		if(sRozdzielajacy.equals(""))
		{
			contextMap.put("zaopatrzenie_login", P0050OUData.getUsersForRole("realizujacy_zamowienie_konstrukcji_skladowych_opakowania"));
		}
	}
}
