/*
 * Cancels the card whose order number is in the process context, then restores the card it was
 * updating. It connects the admin interface with credentials from the Shark properties, finds the
 * activity's process, and sets status_karty to ANULOWANA in that context. The same status goes to
 * the stored D card. Afterwards the updated D card, or else the updated C card, is marked AKTUALNA
 * again.
 */
package com.talrarex.util.extension.P0050.gw;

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

public class P0050AnulujProces {
	public static Logger log = Logger.getLogger(com.talrarex.util.extension.P0050.pko.P0050ZapisDanychKlienta.class);
	
	public static void execute(AppParameter transaction,
			AppParameter s_activityid,
			AppParameter s_processid)
	throws ClassNotFoundException, Exception{
				
		String sProcessId = (String)s_processid.the_value;
		String sActivityId = (String)s_activityid.the_value;
		SharkTransaction st = (SharkTransaction)transaction.the_value;
	
		//tworzymy połączenie sharka
		String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", ""); 
		// Double quotes are stripped from both property values, so quoted and unquoted settings
		// give the same credentials.
		String password = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword").replaceAll("[\"]", ""); 
		ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration(); 
		// The connection must exist before the activity lookup below, which uses this same
		// administration object and transaction.
		ea.connect(st, username, password, "KlientTestowy", null);
		
		//pobieramy kontekst procesu	
		WfActivity currentActivity = SharkFunctions.GetWfActivity(st, ea, sProcessId, sActivityId);
		WfProcess wfProcess = currentActivity.container(st);
		Map<String, Object> mappings = SharkFunctions.GetProcessContext(st, wfProcess);
		String sNrKartyC = (String)mappings.get("aktualizacja");
		String sNrKartyD = (String)mappings.get("aktualizacja_karty_d");
		String sNrKartyAktualnej = (String)mappings.get("numer_zlecenia");		
				
		//zmieniamy status aktualizowanej karty
		String sStatusKarty = (String)mappings.get("status_karty");
		log.debug("zmiana statusu karty o numerze "+sNrKartyAktualnej+" z "+sStatusKarty+" na ANULOWANA");
		mappings.put("status_karty", "ANULOWANA");
		// The whole map is written back, so every context variable read above is saved again with
		// only status_karty changed.
		SharkFunctions.SetProcessContext(st, wfProcess, mappings);
		P0050Tools.setStatusCard(sNrKartyAktualnej,"ANULOWANA","D");
		//przywracamy status AKTUALNA karcie, ktora byla aktualizowana
		if(!sNrKartyD.equals("")){
			log.debug("zmieniam status karty D o numerze "+sNrKartyD+" na AKTUALNA");
			P0050Tools.setStatusCard(sNrKartyD,"AKTUALNA","D");
		}else if(!sNrKartyC.equals("")){
			log.debug("zmieniam status karty C o numerze "+sNrKartyC+" na AKTUALNA");
			P0050Tools.setStatusCard(sNrKartyC,"AKTUALNA","C");
		}
	
	}
}
