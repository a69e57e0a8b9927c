/*
 * Prepares the context of the running process at this step. execute connects to the Shark admin
 * interface with scheduler credentials from the Shark properties, finds the current activity and
 * its process, and reads the context map. It changes that map and writes the whole map back with
 * set_process_context. The changes are a new numer_zlecenia, salesperson fields filled from the
 * initiator when handlowiec_login is empty (otherwise a nazwa_procesu_pierwotnego marker), and
 * status_karty reset to AKTUALNA when present.
 */
package com.talrarex.util.extension.P0050.pko;

import com.talrarex.util.SharkFunctions;
import com.talrarex.util.extension.P0050.P0050Tools;

import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0050UruchomienieProcesuPKO {

	public static Logger log = Logger.getLogger(P0050UruchomienieProcesuPKO.class);

	/**
	 * Every exception is logged and rethrown, so the step fails and the context is not written back.
	 */
	public static void execute(AppParameter s_processid, AppParameter s_activityid, AppParameter transaction)
	throws Exception {
		SharkTransaction st=(SharkTransaction)transaction.the_value;

		String sProcessId = (String) s_processid.the_value;
		String sActivityId = (String) s_activityid.the_value;

		try
		{
			// Double quotes are stripped from the configured values. A missing property makes
			// replaceAll throw, which the catch logs and rethrows.
			String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
			String password = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword").replaceAll("[\"]", "");

			ExecutionAdministration ea=Shark.getInstance().getAdminInterface().getExecutionAdministration();

			ea.connect(st,username,password,"KlientTestowy", null);

			WfActivity currentActivity = SharkFunctions.GetWfActivity(st, ea, sProcessId, sActivityId);
			//uzyskiwanie bieżącego processu
			WfProcess wfProcess;
			wfProcess = currentActivity.container(st);
			 Map<String, Object> processContextMap = SharkFunctions.GetProcessContext(
			    st, wfProcess);
			
			 // The order number is set on every run, before the salesperson check, and overwrites
			 // any earlier value.
			 setNrZlecenia(processContextMap);
			 
			 //jezeli handlowiec_login jest pusty, uzupelniam pola handlowca
			 //danymi inicjatora procesu. w przeciwnym przypadku uzupelniam
			 //tylko pole "nazwa_procesu_pierwotnego"

			 String sHandlowiec = (String)processContextMap.get("handlowiec_login");
			 // Only an empty string counts as empty here. A null handlowiec_login throws a
			 // NullPointerException instead.
			 if(sHandlowiec.equalsIgnoreCase("")) {
				 
				 String sInitiator = (String)processContextMap.get("Initiator");
				 sHandlowiec = P0050Tools.getRealNameForUserId(sInitiator);
				 processContextMap.put("handlowiec", sHandlowiec);
				 processContextMap.put("handlowiec_login", sInitiator);
			 }
			 else {
				 processContextMap.put("nazwa_procesu_pierwotnego", "WWG");
			 }

      //ustawiam status karty
			 String statusKarty = (String)processContextMap.get("status_karty");
				
				// Replaced only when the key already holds a value, so a missing status stays
				// missing.
				if (statusKarty != null)
					processContextMap.put("status_karty", "AKTUALNA");
			// Changes reach the process only through this call. If any step above throws, nothing
			// is written back.
			wfProcess.set_process_context(st, processContextMap);

		}catch (Exception e){
			log.error(e.getMessage(), e);
			throw e;
		}
	}
	 /**
	  * Builds the year, an underscore, then the value P0050Tools.generateNextValue returns for
	  * that same prefix with width 5. If it returns 00017, the number is the four-digit year
	  * followed by _00017.
	  */
	 private static void setNrZlecenia(Map<String, Object> processContextMap)
	  {
	    // wygenerowanie i ustawienie numeru zlecenia
	    String sRok = P0050Tools.getCurrentDate("yyyy");
	    StringBuffer sb = new StringBuffer();

	    sb.append(sRok);
	    sb.append("_");

	    String sNumer = P0050Tools.generateNextValue(sb.toString(), 5);
	    StringBuffer sb2 = new StringBuffer();
	    sb2.append(sRok);
	    sb2.append("_");
	    sb2.append(sNumer);
	    processContextMap.put("numer_zlecenia", sb2.toString());
	  }

}
