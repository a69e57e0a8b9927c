/*
 * Drives two process servlets over HTTP and checks what they leave behind through SQL and the
 * process service. The first test posts one new-card request twice for a unique order number. It
 * then reads the kz index, the second card's process context and its open activity, and posts once
 * more with an unknown process id. The second test builds a ko card process with one attached
 * document and posts a P0050GetFiles request for another process. It then checks the copied file,
 * the DocIds variable, a variable set earlier, and the card's status. The application starts once
 * per class.
 */
package com.talrarex.servlet.extension.P0050;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.talrarex.test.P0050Data;
import com.talrarex.test.TestApplication;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.util.ServiceFactory;

/** C4 over HTTP: P0050RunNewProcess starts a kz process; P0050GetFiles copies a card's attachments to a process. */
public class P0050ProcessServletsTest {

    @BeforeClass
    public static void start() throws Exception {
        TestApplication.start();
    }

    @Test
    public void runNewProcessStartsAChangeCardNumberedPerOrder() throws Exception {
        String ko = P0050Data.process("ko", null);
        // The timestamp makes the order number new on each run, so the count below sees only the
        // cards made by this test.
        String order = "RNP/" + System.currentTimeMillis();
        String body = "processid=" + ko + "&sPelnaNazwaProduktu=Puszka&sWagaJednostki=0.5&sNumerZlecenia=" + order
                + "&sIndeksOpakowaniaBazowego=&sKlient=Klient+RNP&sHandlowiec=Jan&sHandlowiecLogin=jan&sDataUtworzenia=2026-12-17";
        // The same body is posted twice so that one order ends up with two cards, and the queries
        // below expect the second to carry nr_karty 2.
        assertTrue(P0050Data.post("/P0050RunNewProcess", body).contains("<value>TRUE</value>"));
        P0050Data.post("/P0050RunNewProcess", body);

        assertEquals("2", P0050Data.value("SELECT count(*) FROM pm_idx_kz WHERE numer_zlecenia = '" + order + "'"));
        String second = P0050Data.value("SELECT processid FROM pm_idx_kz WHERE numer_zlecenia = '" + order
                + "' AND nr_karty = '2'");
        // The context is read from the second card's process, found by its order number and card
        // number.
        Map<String, Object> context = ServiceFactory.getProcessService().getProcessContext(second);
        assertEquals("Klient RNP", context.get("klient"));
        assertEquals("AUTO", context.get("status"));
        assertEquals("SYSTEM", context.get("Initiator"));
        assertTrue(P0050Data.openActivity(second).endsWith("karta_zmian"));

        // a process id of no package starts nothing, and the answer says so
        assertTrue(P0050Data.post("/P0050RunNewProcess", body.replace("processid=" + ko, "processid=brak"))
                .contains("<value>FALSE</value>"));
    }

    @Test
    public void getFilesCopiesTheCardAttachmentsAndMarksTheCardChanged() throws Exception {
        DocumentClass attachments = P0050Data.documentClass("C - załączniki");
        Map<String, Object> card = new HashMap<String, Object>();
        // The remainder modulo 10^9 has at most nine digits and is zero-padded to nine, so 1234
        // becomes G000001234.
        String number = String.format("G%09d", System.currentTimeMillis() % 1000000000L); // 10 characters
        card.put("numer_zlecenia", number);
        String cardProcess = P0050Data.process("ko", card);
        // The card starts as AKTUALNA; the last assertion expects W ZMIANIE once GetFiles has run.
        P0050Data.card("pm_idx_ko", cardProcess, "numer_zlecenia", number, "status_karty", "AKTUALNA");
        // The document is attached at the card process's open activity, giving the card exactly
        // one attachment to copy.
        ServiceFactory.getDocumentService().attachDocumentToProcess(
                P0050Data.document(attachments, "rysunek.txt", "rysunek"), "admin", cardProcess,
                P0050Data.openActivity(cardProcess));

        String process = P0050Data.process("ko", null);
        String activity = P0050Data.openActivity(process);
        // a process variable set after the activity opened keeps its value
        ServiceFactory.getProcessService().setProcessContext(process,
                Collections.<String, Object>singletonMap("klient", "Klient GF"));
        // Only nr_ko names a card here; nr_kg is sent empty.
        P0050Data.post("/P0050GetFiles", "sProcessId=" + process + "&sActivityId=" + activity
                + "&nr_ko=" + number + "&nr_kg=&user_login=admin");

        Map<String, Object> context = ServiceFactory.getProcessService().getProcessContext(process);
        assertEquals("Klient GF", context.get("klient"));
        String docIds = (String) context.get("DocIds");
        // DocIds must equal what the query gives over the documents now attached to the target
        // process.
        assertEquals(docIds, P0050Data.value("SELECT pm_document_id(fileid) FROM pm_process_documents WHERE process_id = '"
                + process + "'"));
        // The copy's description is expected to name the source document class.
        assertEquals("Kopia dokumentu z klasy: C - załączniki", P0050Data.value("SELECT f.description FROM pm_files f "
                + "JOIN pm_process_documents pd ON pd.fileid = f.id WHERE pd.process_id = '" + process + "'"));
        assertEquals("W ZMIANIE", P0050Data.value("SELECT status_karty FROM pm_idx_ko WHERE numer_zlecenia = '" + number + "'"));
    }
}
