/*
 * Data-saving step for the ZWWG process. It inserts the client name from the context into
 * pm_cust_klient, then fills akceptujacy_login from the pattern-approver role when it is empty,
 * and saves the context. A failed insert only changes which message is logged; the approver check
 * and the save still run.
 */
package com.talrarex.util.extension.P0050.zwwg;

import com.talrarex.CUF.util.extension.SharkClientFunctions;
import com.talrarex.util.extension.P0050.P0050OUData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Map;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0050ZapisDanychKlienta {

	public static Logger log = Logger.getLogger(P0050GenerujKarteZWWG.class);
	
	public static void execute(AppParameter transaction, 
			AppParameter s_activityid, 
			AppParameter s_processid) throws ClassNotFoundException, Exception
	{
		
		String sProcessId = (String) s_processid.the_value;
		
		//Pobranie transakcji
		SharkTransaction st = (SharkTransaction) transaction.the_value;

		//Pobranie mapy
		Map<String, Object> mappings =
				SharkClientFunctions.getProcessContextMap(st, sProcessId);
		
		String sKlient = (String) mappings.get("klient");
		
		// The insert outcome is not passed on, and execution continues either way.
		if(zapiszDaneKlienta(sKlient))
		{
			log.info("dane klienta zostaly zapisane do bazy danych");
		}
		else
		{
			log.debug("podczas zapisy wystapil blad lub dane klienta istnieja juz w bazie");
		}
		
		//Sprawdzenie i ewentualne ustawienie osoby akceptującej zamówienia
		ustawOsobeAkceptujaca(mappings);
		
		SharkClientFunctions.setProcessContextMap(st, sProcessId, mappings);

	}
	
	/**
	 * Returns true once executeUpdate completes, and false for any exception in the JNDI lookup,
	 * the connection or the insert, which is logged with its stack trace. The finally block closes
	 * the connection on both paths and logs, rather than throws, a failure while closing.
	 */
	private static Boolean zapiszDaneKlienta(String sKlient) 
	{
		Boolean answer = true;

		Connection conn = null;

		try
		{

			InitialContext initialContext = new InitialContext();
			DataSource dataSource = (DataSource)initialContext.lookup("java:comp/env/PlusWorkflowResource");
			conn = dataSource.getConnection();
			String sInsertQuery = "insert into " + 
				"pm_cust_klient " +
			"(nazwa_klienta)" +
				" values " +
				"(?)";

			log.debug(sInsertQuery);
			
			PreparedStatement stat = conn.prepareStatement(sInsertQuery);
			// The client name is bound as a statement parameter, not concatenated into the SQL.
			stat.setString(1, sKlient);
			stat.executeUpdate();
			
			log.debug("Insert query executed");
			
		}
		catch( Exception e)
		{
			answer = false;
			log.error(e.getMessage(), e);
		} 
		finally
		{
			try
			{
				if(conn != null)
					conn.close();
			}
			catch( Exception ex)
			{
				log.error(ex.getMessage(), ex);
			}
		}

		return answer;
	}

	/**
	 * Znajduje loginy osob, które będą akceptować zamówienia.
	 * 
	 * @param contextMap
	 */
	private static void ustawOsobeAkceptujaca(Map<String, Object> contextMap)
	{
		// The value must be a String; only an empty string triggers the role lookup, and an
		// existing approver list is kept.
		String sAkceptujacy = (String) contextMap.get("akceptujacy_login");
		if(sAkceptujacy.equals(""))
		{
			contextMap.put("akceptujacy_login", P0050OUData.getUsersForRole("akceptujacy_zamowienie_na_wzor_opakowania"));
		}
	}
}
