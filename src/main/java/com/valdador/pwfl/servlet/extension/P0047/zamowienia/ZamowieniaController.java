/*
 * Serves two HTTP endpoints under /custom/zamowienia. One reads an order's header or line data
 * with native SQL through the SQL finder and returns it as a JsonStore. The other starts a new
 * workflow process seeded from an existing process's variables. It starts the process through
 * CreateProcess and the process service, then polls getActivityIdFromDb until the new process's
 * first task row exists. Both endpoints catch failures and report them in the response body
 * instead of throwing.
 */
package com.valdador.pwfl.servlet.extension.P0047.zamowienia;

import com.talrarex.CUF.util.extension.SharkClientFunctions;
import com.talrarex.util.json.extjs.objects.JsonStore;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/custom/zamowienia")
public class ZamowieniaController {

	private static Logger log = Logger.getLogger(ZamowieniaController.class);;
	
	@RequestMapping("PobierzDaneZamowienia")
	@ResponseBody
	public JsonStore PobierzDaneZamowienia(@RequestParam String idzamowienia, @RequestParam String typ) {
		boolean bSuccess = false;
		String answerMessage = "";
		List<Map<String, String>> records = null;
		JsonStore jsonStore = new JsonStore();
		try {
			records = new ArrayList<Map<String, String>>();
			// Pobranie danych dotyczacych danego zamowienia i ich wyswietlanie w tabeli
			Map<String, Object> hmWhereCondition = new HashMap<String, Object>();
			String sQuery = "";
			SQLBuilder builder = new SQLBuilder();
			
			if (typ.equalsIgnoreCase("NAGLOWEK")) {
				sQuery = "select NrWZ, DataDostawy from m3betha.EPRD.ERISOBIEG.ZamowienieNaglowek where NumerZamowieniaMPM = :IDZAMOWIENIA";
				hmWhereCondition.put("IDZAMOWIENIA", idzamowienia);
				
				// Declaring each column as a STRING scalar is what makes the String casts hold
				// when rows are copied below.
				builder.addScalar("NrWZ", StandardBasicTypes.STRING);
				builder.addScalar("DataDostawy", StandardBasicTypes.STRING);
			}
			
			if (typ.equalsIgnoreCase("POZYCJE")) {
				// The column aliases here must match the scalar names and the keys read back from
				// each row.
				sQuery = "select indeks as Indeks, nazwa as Nazwa, zamowione as IloscZamowiona, zrealizowane as IloscZrealizowana, roznica as Roznica from dbo.PobierzRozniceZamowienia(:IDZAMOWIENIA)";
				hmWhereCondition.put("IDZAMOWIENIA", idzamowienia);
				
				builder.addScalar("Indeks", StandardBasicTypes.STRING);
				builder.addScalar("Nazwa", StandardBasicTypes.STRING);
				builder.addScalar("IloscZamowiona", StandardBasicTypes.STRING);
				builder.addScalar("IloscZrealizowana", StandardBasicTypes.STRING);
				builder.addScalar("Roznica", StandardBasicTypes.STRING);
			}
			
			builder.setQuery(sQuery);
			builder.setParameters(hmWhereCondition);
			
			log.debug("Query: " + sQuery);
			
			try {
				SQLFinder finder = com.valdador.pwfl.util.FinderFactory.getSQLFinder();
				List<Map<String, Object>> list = finder.find(builder);
				// Each row is copied into a String map with the same keys, and these maps become
				// the records of the JsonStore.
				for(int i=0; i < list.size(); i++) {
					Map<String, Object> tab = list.get(i);
					Map<String,String> oneRecord = new HashMap<String,String>();
					
					if (typ.equalsIgnoreCase("NAGLOWEK")) {
						oneRecord.put("NrWZ", (String) tab.get("NrWZ"));
						oneRecord.put("DataDostawy", (String) tab.get("DataDostawy"));
					}
					
					if (typ.equalsIgnoreCase("POZYCJE")) {
						oneRecord.put("Indeks", (String) tab.get("Indeks"));
						oneRecord.put("Nazwa", (String) tab.get("Nazwa"));
						oneRecord.put("IloscZamowiona", (String) tab.get("IloscZamowiona"));
						oneRecord.put("IloscZrealizowana", (String) tab.get("IloscZrealizowana"));
						oneRecord.put("Roznica", (String) tab.get("Roznica"));
					}
					
					records.add(oneRecord);
				}
				bSuccess = true;
				answerMessage = "Pobrano zestawy danych dla tabeli";
				log.info(answerMessage);
			}
			catch (Exception e){
				bSuccess = false;
				answerMessage = "Blad odczytu zestawow danych.";
				log.error(e.getMessage(), e);
			}
		} catch (Exception e) {
			bSuccess = false;
			answerMessage = "Blad odczytu zestawow danych.";
			log.error(e.getMessage(),e);
		} finally {
			try {
				// Runs in every case, so the response always carries a success flag, a message and
				// the records list, which is empty when nothing was read.
				jsonStore.setSuccess(bSuccess);
				jsonStore.setMessage(answerMessage);
				jsonStore.setRecords(records);
	        }
		    catch (Exception e) {
		    	log.error(e.getMessage(), e);
		    }
		}
		return jsonStore;
	}

	@RequestMapping("TworzenieNowegoProcesu")
	@ResponseBody
	public Map<String, Object> TworzenieNowegoProcesu(@RequestParam String processid, @RequestParam String activityid)
	{
		Map<String, Object> response_object = new HashMap<String, Object>();
		log.debug("Uruchomiono z processId = " + processid + " activityid = " + activityid);
		
		String processId_nowy = null;
		
		try {
			HashMap<String, Object> processContextMap = new HashMap<>();
			processContextMap.putAll(SharkClientFunctions.getProcessContextMap(processid));
			
			processId_nowy = CreateProcess("zamowienia", "ie_zamowienia", processContextMap);
			// A null or empty id means no process was created, so no lookup is attempted.
			if (processId_nowy == null || processId_nowy.equals("")) {
				throw new Exception("Nie utworzono procesu. Funkcja nie zwróciła, processid = " + processId_nowy);
			}
			
			String activityId_nowy = null;

			boolean activityid_pobrane = false;
			int ilosc_prob = 0;
			// The activity row may appear only after createProcess returns, so the lookup is
			// retried once per second and gives up after 30 misses, about 30 seconds. For example,
			// a row found on the fourth lookup returns after about 3 seconds of sleeping.
			while (!activityid_pobrane) {
				log.debug("Próba nr = " + ilosc_prob);
				if (ilosc_prob >= 30) {				
					throw new Exception("Utworzono proces. Nie udało się pobrać activityId. Przekroczono ilośc możliwych prób.");
				}
				activityId_nowy = getActivityIdFromDb(processId_nowy, "skladanie_zamowienia");
				if (activityId_nowy == null || activityId_nowy.equals("")) {
					ilosc_prob += 1;
					Thread.sleep(1000);
				}
				else {
					activityid_pobrane = true;
					// Setting the flag ends the loop; continue only jumps to the loop test.
					continue;
				}
			}
			
			response_object.put("success", true);
			response_object.put("message", "OK");
			response_object.put("processid", processId_nowy);
			response_object.put("activityid", activityId_nowy);
			
		} catch( Exception e ) {
			// A failure after the process was created, such as reaching the retry limit, still
			// reports success false even though the new process exists.
			response_object.put("success", false);
		    response_object.put("message", "Błąd przy tworzeniu nowego procesu.");
		    log.error(e.getMessage(),e);
		}
		
		return response_object;
	}
	
	/**
	 * Returns the Id of the first activity row for the process and activity definition, or null
	 * when none exists yet. The query runs outside the try, so database errors reach the caller
	 * and end its polling loop instead of counting as a miss.
	 */
	private static String getActivityIdFromDb(String processId, String id_zadania) {
		
		String sQuery = "SELECT Id from dbo.Activities WHERE ProcessId = :PROCESSID AND ActivityDefinitionId = :IDZADANIA";
		SQLBuilder builder = new SQLBuilder(sQuery);
			
		builder.addScalar("Id", StandardBasicTypes.STRING);
			
		Map<String, Object> hmWhereCondition = new HashMap<String, Object>();
		
		hmWhereCondition.put("PROCESSID", processId);
		hmWhereCondition.put("IDZADANIA", id_zadania);
		
		builder.setParameters(hmWhereCondition);
			
		SQLFinder finder = com.valdador.pwfl.util.FinderFactory.getSQLFinder();
		List<Map<String,Object>> list = finder.find(builder);
	    
		String activityId = null;
		try
		{
			if (list.size() >= 1) {
				Map<String, Object> mapOfData = list.get(0);
			    
				activityId = (String) mapOfData.get("Id");
				log.debug("Znaleziono activityid: " + activityId);
			}
			else {
				log.debug("Jeszcze nie został utworzony taki proces lub zadanie o nazwie " + id_zadania);
			}
		} catch( Exception e ){
			log.error(e.getMessage(),e);
		}
		
		return activityId;
	}
	
	private static String CreateProcess(String proc_def_id, String pack_id, HashMap<String, Object> processContext) {
		
		// The username and password come from Shark properties with any double quotes removed, and
		// the same account is used for every process this method creates.
		String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
        String password = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword").replaceAll("[\"]", "");
        ProcessBuilderDefinition pbd = new ProcessBuilderDefinition(proc_def_id, username, password, pack_id);
		
		log.debug("Tworzenie procesu - packageId: " + pbd.getPackageId() + " processDefId: " + pbd.getProcessDefId());
		
		// Only three variables, Initiator, zamawiajacy and skladajacy_zamowienie, are copied into
		// the new process. A key missing from the source context is stored with a null value.
		Map<String, Object> createdProcessContext = new HashMap<String, Object>();
		createdProcessContext.put("Initiator", processContext.get("Initiator"));		
		createdProcessContext.put("zamawiajacy", processContext.get("zamawiajacy"));
		createdProcessContext.put("skladajacy_zamowienie", processContext.get("skladajacy_zamowienie"));
		pbd.setVariables(createdProcessContext);
		
		log.debug("tworzenie nowego procesu");
		ProcessService processService = ServiceFactory.getProcessService();
		// Returns the new process id from the process service; the caller treats null or empty as
		// failure.
		return processService.createProcess(pbd);
		
	}
}
