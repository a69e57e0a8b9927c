/*
 * Start-up step for the ZWWG process. It loads the process context, assigns a yearly order number
 * and stores the initiator's real name as handlowiec, then saves the context; failures are printed
 * and rethrown. Unlike the ZKSO start-up, it has no status check and sets neither the salesperson
 * login nor the card number.
 */
package com.talrarex.util.extension.P0050.zwwg;

import com.talrarex.CUF.util.extension.SharkClientFunctions;
import com.talrarex.util.extension.P0050.P0050Tools;

import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0050UruchomienieProcesu {

	public static Logger log = Logger.getLogger(P0050GenerujKarteZWWG.class);
	
	public static void execute(AppParameter transaction, 
			AppParameter s_activityid, 
			AppParameter s_processid) throws Exception
	{
		SharkTransaction st = (SharkTransaction) transaction.the_value;
		String sProcessId = (String) s_processid.the_value;
		
		try 
		{
			Map<String, Object> processContextMap = SharkClientFunctions.getProcessContextMap(st, sProcessId);
			
			setNrZlecenia(processContextMap);
			// Initiator is read from the context and resolved to a real name; only the name is
			// stored.
			processContextMap.put("handlowiec",P0050Tools.getRealNameForUserId((String)processContextMap.get("Initiator")));
			
			SharkClientFunctions.setProcessContextMap(st, sProcessId, processContextMap);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Metoda generuje nr zlecenia o formacie ROK_NR_ZLECENIA
	 * 
	 * @param processContextMap
	 */
	private static void setNrZlecenia(Map<String, Object> processContextMap) 
	{
		String sRok  = P0050Tools.getCurrentDate("yyyy"); 
		StringBuffer sb = new StringBuffer();
		sb.append(sRok);
		sb.append("_");
		
		// The year followed by an underscore is the key passed to generateNextValue with 5; the
		// result is prefixed again with the year and underscore, so numer_zlecenia takes the form
		// year_number.
		String sNumer = P0050Tools.generateNextValue(sb.toString(),5);
		
		StringBuffer sb2 = new StringBuffer();
		sb2.append(sRok);
		sb2.append("_");
		sb2.append(sNumer); 
		processContextMap.put("numer_zlecenia", sb2.toString());
	}
}
