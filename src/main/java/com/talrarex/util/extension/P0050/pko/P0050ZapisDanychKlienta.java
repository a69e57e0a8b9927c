package com.talrarex.util.extension.P0050.pko;

import com.talrarex.CUF.util.DataChoosers.ExecuteQueryDataChooser;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.extension.P0050.P0050OUData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0050ZapisDanychKlienta
{
	public static Logger log = Logger.getLogger(P0050ZapisDanychKlienta.class);
	
	/**
	 * Parameter order differs from the sibling tool agents: transaction comes first. Exceptions
	 * propagate to the caller.
	 */
	public static void execute(AppParameter transaction,
			AppParameter s_activityid, AppParameter s_processid)
			throws ClassNotFoundException, Exception
	{
		String sProcessId = (String) s_processid.the_value;
		String sActivityId = (String) s_activityid.the_value;
		SharkTransaction st=(SharkTransaction)transaction.the_value;
		
		String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
		String password = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword").replaceAll("[\"]", "");

		ExecutionAdministration ea=Shark.getInstance().getAdminInterface().getExecutionAdministration();
	
		ea.connect(st,username,password,"KlientTestowy", null);
	
		WfActivity currentActivity = SharkFunctions.GetWfActivity(st, ea, sProcessId, sActivityId);
		//uzyskiwanie bieżącego processu
		WfProcess wfProcess;
		wfProcess = currentActivity.container(st);
		Map<String,Object> mappings = SharkFunctions.GetProcessContext(st, wfProcess);
		String sKlient = (String)mappings.get("klient");
		
		// A false result means a duplicate client or another database error.
		if(zapiszDaneKlienta(sKlient)){
			log.info("dane klienta zostaly zapisane do bazy danych");
		}
		else
			log.debug("podczas zapisy wystapil blad lub dane klienta istnieja juz w bazie");
			
		// Runs whether or not the client insert succeeded.
		ustawOsobeAkceptujaca(mappings);
		wfProcess.set_process_context(st,mappings);

		
		
	}
	
	/**
	 * Returns false when the insert fails: the error message contains the (Polish-locale)
	 * unique-constraint text, i.e. the client name already exists, or another error is logged.
	 * A null message from the exception would throw from the catch block.
	 */
	private static Boolean zapiszDaneKlienta(String sKlient){
		Connection conn = null;
	    PreparedStatement stat = null;
	    String sQuery = null;
	    Boolean answer = true;

	    try
	    {  
	      InitialContext initialContext = new InitialContext();
	      DataSource dataSource = (DataSource)initialContext.lookup("java:comp/env/PlusWorkflowResource");
	      conn = dataSource.getConnection();
	     
	      sQuery = "insert into pm_cust_klient (nazwa_klienta) values (?)";
	      stat = conn.prepareStatement(sQuery);
	      stat.setString(1, sKlient);
	      log.debug(sQuery);
	      stat.executeUpdate();
	      log.debug("Insert query executed");
	    }
	    catch (Exception e)
	    {
	    	String sError = e.getMessage();
	    	log.debug(sError);
	    	// naruszenie unikalnosci - klient istnieje juz w bazie
	    	if(sError.indexOf(" klucza narusza ograniczenie unikalno")!=-1)
	    		answer = false;
	    	else {
	    		answer = false;
	    		log.error(e.getMessage(), e);
	    	}
	    }
	    finally
	    {	    	
	      // The statement, then the connection is closed.
	      try
	      {
	        if (stat != null)
	          stat.close();
	        if (conn != null)
	          conn.close();
	      }
	      catch (Exception e1)
	      {
	        log.error(e1.getMessage(), e1);      
	      }
	    }
	    
		return answer;
	}
	
	/**
	 * A null "akceptujacy_login" throws. An empty value is replaced by all users holding the role,
	 * with ";" separators turned into "@".
	 */
	private static void ustawOsobeAkceptujaca(Map<String, Object> contextMap){
		//pobieranie loginu osoby akceptujacej
		String sAkceptujacy = (String)contextMap.get("akceptujacy_login");
		//jesli akceptujacy nie jest wybrany
		if((sAkceptujacy.equals("")))
		{
			//pobranie ze zbioru uzytkownikow, osob posiadajacych role:
			//akceptujacy_zamowienie_na_karte_opakowania
			String sListaAkceptujacych = P0050OUData.getUsersForRole("akceptujacy_zamowienie_na_karte_opakowania");
			//wstawienie loginow akceptujacych do kontekstu
			contextMap.put("akceptujacy_login", sListaAkceptujacych.replace(";", "@"));
		}
	}
	
	
	/**
	 * Returns "fileid" from the first row for the given order number, or "" when there is no row.
	 * It can also be null if the row lacks that column.
	 */
	public static String pobierzFileId(String sQuery, String sNrKarty)
	{
		String sResult="";
		
		//The implementation of the data chooser requires String Maps
		Map <String, String> customKeys = new HashMap <String, String> ();
		Map <String, String> criteria = new HashMap <String, String> ();
		
		customKeys.put("NameForQuery",sQuery);
		criteria.put("numer_zlecenia", sNrKarty);
		
		//Creating the ExecuteQueryDataChooser
		ExecuteQueryDataChooser eq = new ExecuteQueryDataChooser();
		
		//get the first row for the criteria (numer_zlecenia)
		List<Map<String, String>> rows = eq.getDataChooserResult(
	                0, 1, "", "", criteria, customKeys);
		
		if (rows!= null && rows.size()>0)
		{
			log.info(" znaleziono ".concat(String.valueOf(rows.size())));
	
			Map<String, String> res = rows.get(0);
			sResult = res.get("fileid");
		}
		
		return sResult;
	}
	
	/**
	 * Reads at most 100 rows (offset 0, limit 100), so attachments beyond the 100th are not
	 * returned. The list is empty when nothing is found.
	 */
	public static ArrayList<String> getAllFileId(String sQuery, String sNrKarty)
	{
		ArrayList<String> sResult = new ArrayList<String>();
		// The implementation of the data chooser requires String Maps
		Map<String, String> customKeys = new HashMap<String, String>();
		Map<String, String> criteria = new HashMap<String, String>();

		customKeys.put("NameForQuery", sQuery);
		criteria.put("numer_zlecenia", sNrKarty);

		// Creating the ExecuteQueryDataChooser
		ExecuteQueryDataChooser eq = new ExecuteQueryDataChooser();

		// get up to 100 rows for the criteria (numer_zlecenia)
		List<Map<String, String>> rows = eq.getDataChooserResult(0, 100, "", "",
				criteria, customKeys);

		if (rows != null && rows.size() > 0) {
			log.info("znaleziono ".concat(String.valueOf(rows.size())).concat(
					" zalacznikow"));

			Iterator<Map<String, String>> iter = rows.iterator();
			while (iter.hasNext()) {
				Map<String, String> res = iter.next();
				sResult.add(res.get("fileid"));

			}
		} else {
			log.info("nie znaleziono zadnych zalacznikow");
		}

		return sResult;
	}

}
