/*
 * Starts a new workflow process from a running one and carries its data across. The static map
 * pairs each variable name for the new process with the name it is read from in the source
 * context. execute reads the source context, copies every mapped value that is not null, adds the
 * marketing login and name, and creates a process with a fixed package, definition and creator. It
 * then takes the first opened activity of the new process and has P0050Tools rewrite documents
 * from the source process onto it.
 */
package com.talrarex.util.extension.P0050.pko;

import com.talrarex.util.extension.P0050.P0050Tools;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0050UruchomProcesGW
{
	public static Logger log = Logger.getLogger(P0050UruchomProcesGW.class);
	// nazwa zmiennej w nowym procesie -> nazwa zmiennej w procesie zrodlowym
	public static Map< String, String> polaPrzypisanie;

	static {
		// Filled once in the static initializer and shared by every call. Keys are variable names
		// in the new process, and values are names looked up in the source context.
		polaPrzypisanie = new HashMap< String, String>();

		polaPrzypisanie.put("zaklad_produkcyjny", "zaklad_produkcyjny");
		polaPrzypisanie.put("pelna_nazwa_technologiczna_produktu", "pelna_nazwa_technologiczna_produktu");
		polaPrzypisanie.put("pelna_nazwa_produktu", "pelna_nazwa_produktu");
		// Not a same-name copy: the source numer_zlecenia is stored in the new process as
		// aktualizacja.
		polaPrzypisanie.put("aktualizacja", "numer_zlecenia");
		polaPrzypisanie.put("aktualizacja_karty_d", "aktualizacja_karty_d");
		polaPrzypisanie.put("wybor_karty_kw", "wybor_karty_kw");
		polaPrzypisanie.put("wybor_karty_kz", "wybor_karty_kz");
		polaPrzypisanie.put("marka_produktu", "marka_produktu");
		polaPrzypisanie.put("znake", "znake");
		polaPrzypisanie.put("wybor_karty_kz", "wybor_karty_kz");

		polaPrzypisanie.put("gramatura", "gramatura");
		polaPrzypisanie.put("typ_produktu", "typ_produktu");
		polaPrzypisanie.put("klient", "klient");
		polaPrzypisanie.put("handlowiec", "handlowiec");
		polaPrzypisanie.put("handlowiec_login", "handlowiec_login");
		polaPrzypisanie.put("nr_karty_zgloszenia_skladowkod_receptury", "nr_karty_zgloszenia_skladowkod_receptury");
		polaPrzypisanie.put("kod_receptury", "kod_receptury");
		polaPrzypisanie.put("termin_przydatnosci_do_spozycia_na_opakowaniu_jednostkowym", "termin_przydatnosci_do_spozycia_na_opakowaniu_jednostkowym");
		polaPrzypisanie.put("format_daty_na_opakowaniu_jednostkowym", "format_daty_na_opakowaniu_jednostkowym");
		polaPrzypisanie.put("jezyki", "jezyki");
		polaPrzypisanie.put("tpdsnoz", "tpdsnoz");
		polaPrzypisanie.put("format_daty", "format_daty");
		// Also renamed: the new szczegoly_pakowania_oz comes from the source szczegoly_pakowania1.
		polaPrzypisanie.put("szczegoly_pakowania_oz", "szczegoly_pakowania1");
		polaPrzypisanie.put("informacje_dodatkowe", "informacje_dodatkowe");
		polaPrzypisanie.put("sztuk_w_kartonie", "sztuk_w_kartonie");
		polaPrzypisanie.put("kartonow_na_warstwie", "kartonow_na_warstwie");
		polaPrzypisanie.put("warstw_na_palecie", "warstw_na_palecie");
		polaPrzypisanie.put("dodatkowe_informacje", "dodatkowe_informacje");

		polaPrzypisanie.put("opis_oj", "opis_oj");
		polaPrzypisanie.put("indeks_oj", "indeks_oj");
		polaPrzypisanie.put("numer_wedlug_zestawienia_oj", "numer_wedlug_zestawienia_oj");
		polaPrzypisanie.put("kod_ean_oj", "kod_ean_oj");
		polaPrzypisanie.put("nazwa_pliku_oj", "nazwa_pliku_oj");
		polaPrzypisanie.put("wzor_oj", "wzor_oj");
		polaPrzypisanie.put("stan_magazynowy_oj", "stan_magazynowy_oj");

		polaPrzypisanie.put("opis_oz", "opis_oz");
		polaPrzypisanie.put("indeks_oz", "indeks_oz");
		polaPrzypisanie.put("numer_wedlug_zestawienia_oz", "numer_wedlug_zestawienia_oz");
		polaPrzypisanie.put("kod_ean_oz", "kod_ean_oz");
		polaPrzypisanie.put("nazwa_pliku_oz", "nazwa_pliku_oz");
		polaPrzypisanie.put("wzor_oz", "wzor_oz");
		polaPrzypisanie.put("wymiar_kartonu_zbiorczego_oz", "wymiar_kartonu_zbiorczego_oz");
		polaPrzypisanie.put("stan_magazynowy_oz", "stan_magazynowy_oz");

		polaPrzypisanie.put("opis_ez", "opis_ez");
		polaPrzypisanie.put("indeks_ez", "indeks_ez");
		polaPrzypisanie.put("numer_wedlug_zestawienia_ez", "numer_wedlug_zestawienia_ez");
		polaPrzypisanie.put("kod_ean_ez", "kod_ean_ez");
		polaPrzypisanie.put("nazwa_pliku_ez", "nazwa_pliku_ez");
		polaPrzypisanie.put("wzor_ez", "wzor_ez");
		polaPrzypisanie.put("wymiar_etykiety_zbiorczej_ez", "wymiar_etykiety_zbiorczej_ez");
		polaPrzypisanie.put("stan_magazynowy_ez", "stan_magazynowy_ez");

		polaPrzypisanie.put("opis_i", "opis_i");
		polaPrzypisanie.put("indeks_i", "indeks_i");
		polaPrzypisanie.put("numer_wedlug_zestawienia_i", "numer_wedlug_zestawienia_i");
		polaPrzypisanie.put("kod_ean_i", "kod_ean_i");
		polaPrzypisanie.put("nazwa_pliku_i", "nazwa_pliku_i");
		polaPrzypisanie.put("wzor_i", "wzor_i");
		polaPrzypisanie.put("wymiar_inne_i", "wymiar_inne_i");
		polaPrzypisanie.put("stan_magazynowy_i", "stan_magazynowy_i");

		polaPrzypisanie.put("rodzaj_palety", "rodzaj_palety");
		polaPrzypisanie.put("kod_polfabrykatu", "kod_polfabrykatu");
		polaPrzypisanie.put("grupa", "grupa");
		polaPrzypisanie.put("forma", "forma");
		polaPrzypisanie.put("indeks_krajowy", "indeks_krajowy");
		polaPrzypisanie.put("odbiorca", "odbiorca");
		polaPrzypisanie.put("indeks_eksportowy", "indeks_eksportowy");

		// A key put more than once keeps its last value. From here on, tpdsnoz and format_daty are
		// read from the opakowaniu_zbiorczym fields, not the same-named fields mapped earlier. The
		// repeated wybor_karty_kz and informacje_dodatkowe keep the same value.
		polaPrzypisanie.put("tpdsnoz","termin_przydatnosci_do_spozycia_na_opakowaniu_zbiorczym");
		polaPrzypisanie.put("format_daty","format_daty_na_opakowaniu_zbiorczym");
		polaPrzypisanie.put("informacje_dodatkowe", "informacje_dodatkowe");
		polaPrzypisanie.put("kompletacja", "kompletacja");
	}

	/**
	 * Only s_processid is read, and its the_value must be a String process id. Any exception is
	 * logged and rethrown to the caller.
	 */
	public static void execute(AppParameter s_processid, AppParameter s_activityid, AppParameter transaction) throws ClassNotFoundException, Exception
	{
		try
		{
			      String sProcessId = (String) s_processid.the_value;

			      ProcessBuilderDefinition definition = new ProcessBuilderDefinition();
			      ProcessService processService = ServiceFactory.getProcessService();
			      // The source context is read once, and every copied value comes from this map.
			      Map<String, Object> processMapC = processService.getProcessContext(sProcessId);

			      // The new process always uses this fixed package, definition id and creator
			      // account, whatever the source process was.
			      definition.setPackageId("millano");
			      definition.setCreator("admin");
			      definition.setCreatorPassword("CREATOR_PASSWORD_PLACEHOLDER");
			      definition.setProcessDefId("d");

			      Map<String, Object> variables = new HashMap<String, Object>();


			      String sRealizator = (String) processMapC.get("realizator_login");
			      // The same realizator_login is both stored as the marketing login and resolved
			      // to a display name through P0050Tools.
			      String sMarketing = P0050Tools.getRealNameForUserId((String) processMapC.get("realizator_login"));

//  Uzupełnienia pól dla nowo utworzonej karty
			    String varName;
			    // HashMap key order is unspecified, so only the log order varies between runs, and
			    // each key is handled once. Missing or null source fields are skipped, which
			    // leaves that variable unset in the new process.
			    for(Iterator it=polaPrzypisanie.keySet().iterator(); it.hasNext(); ) {
			    	varName = (String)it.next();

					if (processMapC.get(polaPrzypisanie.get(varName)) != null) {
						log.debug("Przypisuj\u0119 do zmiennej " + varName + ", warto\u015b\u0107 " + processMapC.get(polaPrzypisanie.get(varName)));
						variables.put(varName, processMapC.get(polaPrzypisanie.get(varName)));
					}
			    }

			      // Set after the loop, so these two always come from realizator_login.
			      variables.put("marketing_login", sRealizator);
			      variables.put("marketing_nazwisko", sMarketing);

			      definition.setVariables(variables);

			      String sNewProcessId = processService.createProcess(definition);
			      log.debug("Utworzy\u0142em nowy process o id: " + sNewProcessId);

			// Pobieram id zadania na które trafiła karta
			      ActivityFinder activityFinder = FinderFactory.getActivityFinder();
			      // Only the first opened activity is used. If the new process has none, no
			      // documents are carried over and the method still returns normally.
			      List<Activity> activityList = activityFinder.findOpenedActivities(sNewProcessId);

			      if (activityList != null && activityList.size() > 0) {
			        String sNewActivityId = activityList.get(0).getActivityId();
			        P0050Tools p0050Tools = new P0050Tools();
			        log.debug("Przypisuj\u0119 dokumenty do procesu: " + sNewProcessId + ", i zadania " + sNewActivityId);
			        // The two calls differ only in the fifth argument. Both pass the source and
			        // new process ids, the new activity id, admin and the same last argument.
			        p0050Tools.rewriteDocument(sProcessId, sNewProcessId, sNewActivityId, "admin", "C - za\u0142\u0105czniki", "D - za\u0142\u0105czniki");
			        p0050Tools.rewriteDocument(sProcessId, sNewProcessId, sNewActivityId, "admin", "C", "D - za\u0142\u0105czniki");
			      }

		}
		catch (Exception ex) {
			// Only the message is logged, not the stack trace, and the exception is then rethrown
			// unchanged.
			log.error("Utworzenie procesu nie powiod\u0142o si\u0119");
			log.error(ex.getMessage());
			throw ex;
		}
	}
}
