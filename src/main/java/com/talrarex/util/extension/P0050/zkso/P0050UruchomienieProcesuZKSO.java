/*
 * Start-up step for the ZKSO process. It loads the process context in the Shark transaction and,
 * unless the status is AUTO, assigns an order number. It also records the initiator as the
 * salesperson, by real name and by login, and sets the card number to 1 before saving the context.
 * Any failure is printed and rethrown so the workflow step fails.
 */
package com.talrarex.util.extension.P0050.zkso;

import com.talrarex.CUF.util.extension.SharkClientFunctions;
import com.talrarex.util.extension.P0050.P0050Tools;

import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0050UruchomienieProcesuZKSO {

	public static Logger log = Logger.getLogger(P0050UruchomienieProcesuZKSO.class);
	
	/**
	 * Parameters arrive in processid, activityid, transaction order, unlike the sibling steps, so
	 * the tool binding must follow this order.
	 */
	public static void execute(AppParameter s_processid, 
			AppParameter s_activityid,
			AppParameter transaction) throws Exception
	{
		SharkTransaction st = (SharkTransaction) transaction.the_value;
		String sProcessId = (String) s_processid.the_value;
		
		try 
		{
			Map<String, Object> processContextMap = SharkClientFunctions.getProcessContextMap(st, sProcessId);
			
			String sStatus = (String) processContextMap.get("status");
			// Processes with status "AUTO" (any case) keep their context unchanged; a null status
			// throws, which fails the step below.
			if(!sStatus.equalsIgnoreCase("AUTO"))
			{
				setNrZlecenia(processContextMap);
				String sInitiator = (String) processContextMap.get("Initiator");
				String sHandlowiec = P0050Tools.getRealNameForUserId(sInitiator);
				processContextMap.put("handlowiec",sHandlowiec);
				processContextMap.put("handlowiec_login",sInitiator);
				// nr_karty starts at 1 for each newly started process that is not AUTO.
				processContextMap.put("nr_karty","1");
				SharkClientFunctions.setProcessContextMap(st, sProcessId, processContextMap);
			}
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
		
		// The year followed by an underscore is the key passed to generateNextValue with 5 as its
		// second argument; the returned value is prefixed again with the year and underscore, so
		// numer_zlecenia takes the form year_number.
		String sNumer = P0050Tools.generateNextValue(sb.toString(),5);
		
		StringBuffer sb2 = new StringBuffer();
		sb2.append(sRok);
		sb2.append("_");
		sb2.append(sNumer); 
		processContextMap.put("numer_zlecenia", sb2.toString());
	}
}
