/*
 * Generates the ZWWG order card as a PDF and records its archive id in the process context. It
 * reads the context twice. The first map, given a placeholder order date and the current print
 * timestamp, is the data for the template. The second map receives the realising and distributing
 * logins and the new document id, and it is the one written back. The template path comes from the
 * ZWWG template row, or stays empty when no row exists.
 */
package com.talrarex.util.extension.P0050.zwwg;

import com.talrarex.CUF.util.extension.DocTemplates2Pdf.PrepeareDoc;
import com.talrarex.CUF.util.extension.SharkClientFunctions;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.util.extension.P0050.P0050OUData;
import com.talrarex.util.extension.P0050.P0050Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0050GenerujKarteZWWG {

	public static Logger log = Logger.getLogger(P0050GenerujKarteZWWG.class);
	
	public static void execute(AppParameter transaction, 
			AppParameter s_activityid, 
			AppParameter s_processid,
			AppParameter s_docids) throws ClassNotFoundException, Exception
	{
		
		String sProcessId = (String) s_processid.the_value;
		String sActivityId = (String) s_activityid.the_value;
		//Pobranie transakcji
		SharkTransaction st = (SharkTransaction) transaction.the_value;

		// Options passed along with the template: @ marks template variables, and whichTables
		// holds one false entry.
		Map<String, Object> optionalParameters = new HashMap<String, Object>();
		
		// zdefiniowanie co ma zastapic co, żeby w doc było można wpisywac np.
		// @imie@ @podsumowanie_imie@
		optionalParameters.put("variablesMarker", "@");

		// parametr whichTables
		List<Boolean> lWhichTables = new ArrayList<Boolean>();
		lWhichTables.add(false);
		optionalParameters.put("whichTables", lWhichTables);
		
		Map<String, Object> mappings =
				SharkClientFunctions.getProcessContextMap(st, sProcessId);
		
		// Fixed placeholder text for the order date; data_wydruku gets the current timestamp in
		// yyyy-MM-dd HH:mm:ss form.
		mappings.put("data_zamowienia", "rrrr-mm-dd");
		mappings.put("data_wydruku", P0050Tools.getCurrentCalendarDate("yyyy-MM-dd HH:mm:ss"));
		
		//Pobranie mapy
		Map<String, Object> contextMap =
				SharkClientFunctions.getProcessContextMap(st, sProcessId);
		
		//Sprawdzenie i ewentualne ustawienie osoby realizującej zamówienia
		ustawOsobeRozdzielajacaZamowienia(contextMap); 
		
		log.info("P0050GenerujKarteZWWG - processid: " + sProcessId + ", activityid: " + sActivityId);
		
		DBManagement dbm = new DBManagement();
		DocumentTemplateTable dtt = dbm.getDocumentTemplateByName("ZWWG");
		// When no ZWWG row exists, an empty path is still passed on to PrepeareDoc.
		String sPath = ""; 
		if(dtt!=null)
			sPath = dtt.getTemplatePath();
		
	    try
	    {
	        Long docId = null;
	        // Generation errors are logged and rethrown, so the step fails and DocIds is left
	        // unchanged.
	        try 
	        {
	            docId = PrepeareDoc.createPdfAndSaveInArchive(sPath, "A", mappings, sProcessId, optionalParameters);
	        } 
	        catch (Exception e) 
	        {
	            log.error(e.getMessage());
	            throw e;
	        }
	        // Only a positive id is recorded; a null or zero id leaves DocIds as it was.
	        if(docId != null && docId > 0)
	        {
	            // DocIds must be present, and ids are kept comma-separated: for a new id 17, an
	            // empty value becomes 17, while 12 becomes 12,17.
	            String docIds   = contextMap.get("DocIds").toString();

	            if (docIds.compareTo("") == 0)
	            {
	                contextMap.put("DocIds", String.valueOf(docId));
	            }
	            else
	            {
	                docIds += (",").concat(String.valueOf(docId));
	                contextMap.put("DocIds", docIds);
	            }
	        }

	    }
	    catch (Exception e)
	    {
	        log.error("Generowanie dokumentu zakonczone niepowodzeniem dla procesu - " +
	                          "processid: " + sProcessId +
	                      ": " + e.getLocalizedMessage(), e);
	        throw e;
	    }
	    finally
	    {
	        // Runs even on failure, but a rethrown failure rolls the step back, approver lists too.
	        SharkClientFunctions.setProcessContextMap(st, sProcessId, contextMap);
	    }

	}
	/**
	 * Znajduje loginy osob, które będą realizować i rozdzielać zamówienia.
	 * 
	 * @param contextMap
	 */
	private static void ustawOsobeRozdzielajacaZamowienia(Map<String, Object> contextMap)
	{
		// Fills realizator_zamowienia_login only when it is empty, with the realising-role users
		// followed by the distributing-role users, joined by a semicolon. With lists R and D the
		// result is R;D. An empty R gives just D, and an empty D gives R followed by a semicolon.
		String sRozdzielajacy = (String) contextMap.get("realizator_zamowienia_login");
		if(sRozdzielajacy.equals(""))
		{
			String sListaRealizujacych = P0050OUData.getUsersForRole("realizujacy_zamowienie_na_wstepny_wzor_opakowania");
			String sListaRozdzielajacych = P0050OUData.getUsersForRole("rozdzielajacy_zamowienie_na_wstepny_wzor_graficzny_opakowania");
			if(!sListaRealizujacych.equals(""))
			{
				sListaRealizujacych = sListaRealizujacych.concat(";").concat(sListaRozdzielajacych);
			}
			else
			{
				sListaRealizujacych = sListaRozdzielajacych;
			}
			contextMap.put("realizator_zamowienia_login", sListaRealizujacych);
		}
	}
}
