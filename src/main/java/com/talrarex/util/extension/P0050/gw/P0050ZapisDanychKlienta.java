package com.talrarex.util.extension.P0050.gw;

import com.talrarex.CUF.util.DataChoosers.ExecuteQueryDataChooser;
import com.talrarex.util.extension.P0050.P0050OUData;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

/*
* Klasa umożliwiająca zapisanie do bazy danych nowego klienta, jeżeli taki nie istnieje
*/
public class P0050ZapisDanychKlienta {
	public static Logger log = Logger.getLogger(P0050ZapisDanychKlienta.class);
	
	/**
	 * Inserts the client if new, then fills the role user lists into the login fields and saves them
	 * to the process.
	 */
	public static void execute(AppParameter s_processid, AppParameter s_activityid, AppParameter transaction)
	throws ClassNotFoundException,Exception {
		
		String sProcessId = (String)s_processid.the_value;
		String sActivityId = (String)s_activityid.the_value;
		SharkTransaction st = (SharkTransaction) transaction.the_value;
					
		ProcessService processService = ServiceFactory.getProcessService();
		Map<String, Object> mappings = processService.getProcessContext(sProcessId);
		
		String sKlient = (String)mappings.get("klient");
				
		//obsługa poprawności zapisania do bazy danych
		if(zapiszDaneKlienta(sKlient)){
			log.info("dane klienta zostaly zapisane do bazy danych");
		}else{
			log.debug("podczas zapisy wystapil blad lub dane klienta istnieja juz w bazie");
		}
		
		ustawZaopatrzenieILogistyka(mappings);
		processService.setProcessContext(sProcessId, mappings);
	}
	
	//dodanie do bazy danych nowego klienta, jeżeli nie istnieje
	private static Boolean zapiszDaneKlienta(String sKlient) {

		// The result is true on success, false for a duplicate key or any other error (that one
		// is logged).
		Boolean answer = true;
		Connection conn = null;
		PreparedStatement stat = null;
				
		// Zapis danych do bazy
		try {

			InitialContext initialContext = new InitialContext();
			DataSource dataSource = (DataSource) initialContext.lookup("java:comp/env/PlusWorkflowResource");
			
			conn = dataSource.getConnection();
			
			// Dodanie do bazy nowego klienta
			String sInsertQuery = "insert into pm_cust_klient (nazwa_klienta) values (?)";
			// The statement is closed in finally, before the connection.
			stat = conn.prepareStatement(sInsertQuery);
			log.debug(sInsertQuery);
			stat.setString(1, sKlient);
			stat.executeUpdate();

			log.debug("Insert query executed");

		} catch (Exception e) 
		{		
			//sprawdzamy, czy wyjatek polega na tym, ze nie mozna dodac rekordu o tym samym kluczu; jesli tak, to nie mamy potraktowac tego jako blad, ale dobrze, bo klient juz istnieje w bazie
			String sError = e.getMessage();
			log.debug(sError);			
			// A duplicate is detected by matching a fragment of the localized database error text,
			// so a different server language would log it as an error. A null message throws from
			// here.
			if(sError.indexOf(" klucza narusza ograniczenie unikalno") != -1){
				answer = false;
			}else{
				answer = false;
				log.error(e.getMessage(), e);
			}			
		}finally {
			try {
				if (stat != null)
					stat.close();
				if (conn != null)
					conn.close();
			} catch (Exception e) {
				log.error(e.getMessage(), e); 
			}
		}		
		return answer;
	}

	private static void ustawZaopatrzenieILogistyka(Map<String, Object> contextMap) {
		String rolaZaopatrzenie="";
		String rolaLaboratorium="";
		
		// Old cards lack zaklad_produkcyjny, so the plant is derived from the brand. Any brand not
		// containing "Pomorzanka" maps to ZWC MILLANO, and a null brand throws.
		String zaklad = (String)contextMap.get("zaklad_produkcyjny");
		if(zaklad==null){
			String marka = (String)contextMap.get("marka_produktu");
			log.debug("Stara wersja karty - sprawdzam marke produktu" + marka);
			if(marka.indexOf("Pomorzanka")!=-1){
				zaklad = "KDC Pomorzanka";
				log.debug("Stara karta dla zakladu Pomorzanka");
			 }
			else {
				zaklad = "ZWC MILLANO";
				log.debug("Stara karta dla zakladu ZWC MILLANO");
			}
		}
		// KDC gets its own supply and lab roles; logistics uses a single role for every plant.
		if(zaklad.equalsIgnoreCase("KDC Pomorzanka")){
			rolaZaopatrzenie="zaopatrzenie_KDC";
			rolaLaboratorium="laboratorium_KDC";
		}
		else{
			rolaZaopatrzenie="zaopatrzenie";
			rolaLaboratorium="laboratorium";
		}
		
		// The previous values are read but overwritten unconditionally with the current role
		// members.
		String sZaopatrzenie = (String)contextMap.get("zaopatrzenie_login");
		contextMap.put("zaopatrzenie_login", P0050OUData.getUsersForRole(rolaZaopatrzenie));
		
		String sLogistyka = (String)contextMap.get("logistyka_login");
		contextMap.put("logistyka_login", P0050OUData.getUsersForRole("logistyka"));
		
		String sLaboratorium = (String)contextMap.get("laboratorium_login");
		contextMap.put("laboratorium_login", P0050OUData.getUsersForRole(rolaLaboratorium));
	}
	
	//pobranie fileid pierwszego wyniku zapytania dla danego numeru karty
	private static String pobierzFileId(String sQuery, String sNrKarty) {
		String sResult = "";
		Map<String, String> customKeys = new HashMap<String, String>();
		Map<String, String> criteria = new HashMap<String, String>();
		customKeys.put("NameForQuery", sQuery);
		criteria.put("numer_zlecenia", sNrKarty);
		ExecuteQueryDataChooser eq = new ExecuteQueryDataChooser();
		// The query asks for one row starting at 0; an empty string is returned when there is no
		// match.
		List<Map<String, String>> rows = eq.getDataChooserResult(0, 1, "", "", criteria, customKeys);
		if(rows != null && rows.size() > 0){
			Map<String, String> res = rows.get(0);
			sResult = res.get("fileid");
		}
		return sResult;
	}
}
