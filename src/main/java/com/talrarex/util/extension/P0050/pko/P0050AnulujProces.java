package com.talrarex.util.extension.P0050.pko;

import com.talrarex.util.extension.P0050.P0050Tools;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

/**
 * Klasa wykonująca ToolAgenta anulującego proces zlecenia. Zmienia statusy kart 
 * C i D na powiązane z tym zleceniem.
 */
public class P0050AnulujProces {
    /**
     * This logs under P0050ZapisDanychKlienta's category, not this class.
     */
    public static Logger log = Logger.getLogger(P0050ZapisDanychKlienta.class);
    /**
     * Wykonywanie procedury toolagenta. Ustawiane są statusy kart na podstawie
     * kontekstu procesu przekazanego w argumencie.
     * @param transaction Obiekt transakcji zazwyczaj aktualna transakcja
     * @param s_activityid Wskazuje na activityid, obiekt AppParameter
     * @param s_processid Wskazuje na processid, obiekt AppParameter
     * @throws ClassNotFoundException
     * @throws Exception
     */
	public static void execute(AppParameter transaction, AppParameter s_activityid, AppParameter s_processid) throws ClassNotFoundException, Exception {
		String sProcessId = (String) s_processid.the_value;
		String sActivityId = (String) s_activityid.the_value;
    	SharkTransaction st = (SharkTransaction) transaction.the_value;
    	
		ProcessService processService = ServiceFactory.getProcessService();
		Map<String, Object> mappings = processService.getProcessContext(sProcessId);
		
		// The context must contain these keys with non-null values, or the equals calls below
		// throw a NullPointerException.
		String sNrKartyC = (String)mappings.get("aktualizacja_karty_c");
		String sNrKartyD =  (String)mappings.get("aktualizacja_karty_d");
		String sNrKartyAktualnej =  (String)mappings.get("numer_zlecenia");
		String sStatusKarty =  (String)mappings.get("status_karty");
		log.debug("zmiana statusu karty o numerze " + sNrKartyAktualnej + " z " + sStatusKarty +" na ANULOWANA" );
		
		// The process context is saved before the card tables change; if setStatusCard fails, the
		// context already says ANULOWANA.
		mappings.put("status_karty", "ANULOWANA");
		processService.setProcessContext(sProcessId,mappings);
		// The current order card is always marked as a type C card.
		P0050Tools.setStatusCard(sNrKartyAktualnej,"ANULOWANA","C");
		// A referenced D card takes priority: when both C and D are set, only D is restored to
		// AKTUALNA.
		if(!sNrKartyD.equals("")) {
			//zmianiamy statusu karty D
			
			log.debug("zmieniam status karty D o numerze " + sNrKartyD + " na AKTUALNA" );
			P0050Tools.setStatusCard(sNrKartyD,"AKTUALNA","D");
		} else if(!sNrKartyC.equals("")) {
			//zmieniamy status karty C
			
			log.debug("zmieniam status karty C o numerze " + sNrKartyC + " na AKTUALNA" );
			P0050Tools.setStatusCard(sNrKartyC,"AKTUALNA","C");
		}
		
	}
}
