/*
 * Serves two kinds of GET request under /milano/pko. processdata looks up a workflow process of
 * definition "d" whose index numer_zlecenia equals the aktualizacjaKartyD parameter. It returns
 * the first match's context plus that process's id under oldProcessId, or a map holding only an
 * error code when nothing matches or the session user fails the P0050Tools access check.
 * processdocument and processdocumentD take that oldProcessId back and call
 * P0050Tools.rewriteDocument twice to carry documents from the old process to a new one; the two
 * differ only in the target name they pass.
 */
package com.valdador.pwfl;

import com.talrarex.util.extension.P0050.P0050Tools;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.pwfl.workflow.process.ProcessFinder;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/milano/pko")
public class MilanoController {
    public static Logger log = Logger.getLogger(MilanoController.class);
    

    @ResponseBody
    @RequestMapping(value = "processdata", method = RequestMethod.GET)
    public Map<String, Object> getData( @RequestParam String sProcessId,
                                        @RequestParam String sActivityId,
                                        @RequestParam String aktualizacja,
                                        @RequestParam String aktualizacjaTypKarty,
                                        @RequestParam String userLogin,
                                        @RequestParam String aktualizacjaKartyC,
                                        @RequestParam String aktualizacjaKartyD) {
        log.debug("Rozpoczynam pobieranie danych dla parametrów: ");
        log.debug("ProcessId:"+sProcessId+",ActivityId:"+sActivityId+",aktualizacja:"+aktualizacja + ",typKarty:"+aktualizacjaTypKarty +",user:" + userLogin);
        Map<String, Object> result = new HashMap<>();
        Map<String, Object> indexes = new HashMap<>();
        P0050Tools tools = new P0050Tools();
        // The initial "ko" is overwritten before any lookup, so every search runs against process
        // definition "d".
        String sProcDefId = "ko";


        log.debug("Sprawdzam typ karty i w zależności od typu ustawiam z którego procesu pobieramy oraz przypisujemy odpowiednie indeksy");
        sProcDefId = "d";
        
        // The search matches on this one index only: numer_zlecenia must equal aktualizacjaKartyD.
        // The other card parameters appear only in the log line above.
        indexes.put("numer_zlecenia",aktualizacjaKartyD);
        
        log.debug("Ustawiłem odpowiedni procesDefId i indeksy");
        // pobieranie danych z procesu po indeksach
        ProcessFinder processFinder = FinderFactory.getProcessFinder();
        List<com.valdador.pwfl.workflow.process.Process> processes = processFinder.findByIndexes(sProcDefId, indexes);

        // A null or empty result takes the else branch, which answers {"error":"BRAKDANYCH"}. When
        // several processes match, only the first in the finder's order is used.
        if(processes != null && processes.size() > 0){
            ProcessService processService = ServiceFactory.getProcessService();
            String sResultprocessId = processes.get(0).getProcessId();
            result = processService.getProcessContext(sResultprocessId);
            // oldProcessId is added to the returned context so the client can send it back as the
            // oldProcessId parameter of processdocument or processdocumentD.
            result.put("oldProcessId", sResultprocessId);
            log.debug("Zwracam dane z procesu o processID: " + sResultprocessId );
            
            //sprawdzanie dostępu zalogowanego użytkownika sesji
            String sessionUser = SessionUtils.getLoggedUserName();
            log.debug("Sprawdzam czy dana osoba powinna mieć dostęp: " + sessionUser);
            // When the check returns false, the whole context is dropped and replaced by a new
            // map. The client then receives only the error key and none of the process's fields.
            if(!tools.sprawdzDostep(sessionUser,result)){
                //brak dostępu, wyświetlam mu błąd
                result = new HashMap<>();
                // wyswietlanie komunikatu
                result.put("error","MARKETINGKDC");
            }
            
        } else {
            result.put("error", "BRAKDANYCH");
            log.debug("Dla podanych danych nie znaleziono");
        }

        return result;
    }

    @ResponseBody
    @RequestMapping(value = "processdocument", method = RequestMethod.GET)
    public String setDocument(@RequestParam String oldProcessId,
            @RequestParam String processId,
            @RequestParam String activityId,
            @RequestParam String aktualizacjaTypKarty,
            @RequestParam String userLogin) {
        
        log.debug("Wykonuję przypisanie dokumentów z "+ oldProcessId + " do " + processId);
        P0050Tools p0050Tools = new P0050Tools();
        // Two passes copy from both "D - załączniki" and "D" on the old process into "C -
        // załączniki". The response body is always an empty string.
        p0050Tools.rewriteDocument(oldProcessId,processId,activityId,userLogin,"D - załączniki","C - załączniki");
        p0050Tools.rewriteDocument(oldProcessId,processId,activityId,userLogin,"D","C - załączniki");
        
        return "";
    }
    
    @ResponseBody
    @RequestMapping(value = "processdocumentD", method = RequestMethod.GET)
    public String setDocumentD(@RequestParam String oldProcessId,
            @RequestParam String processId,
            @RequestParam String activityId,
            @RequestParam String aktualizacjaTypKarty,
            @RequestParam String userLogin) {
        
        log.debug("Wykonuję przypisanie dokumentów z "+ oldProcessId + " do " + processId);
        P0050Tools p0050Tools = new P0050Tools();
        // Works like processdocument, except that both passes target "D - załączniki" instead of
        // "C - załączniki".
        p0050Tools.rewriteDocument(oldProcessId,processId,activityId,userLogin,"D - załączniki","D - załączniki");
        p0050Tools.rewriteDocument(oldProcessId,processId,activityId,userLogin,"D","D - załączniki");
        
        return "";
    }

}
