/*
 * Calls HTTP endpoints under /milano/pko on the running application. One endpoint answers with a
 * card's process data as JSON or an error object; two others copy documents from an old process to
 * a new one. Static setup creates a "d" process under a card number unique to this run and
 * registers that number in the pm_idx_d index. It then creates user milmarketing with role
 * marketing_KDC and moves that role to package millano and process ko. Requests go through get,
 * which optionally sends a session cookie and returns the whole response body.
 */
package com.valdador.pwfl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.Test;

import com.talrarex.test.P0050Data;
import com.talrarex.test.TestApplication;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.util.ServiceFactory;

/** C5 over HTTP: MilanoController gives the data of a card D's process and copies its documents to a new process. */
public class MilanoControllerTest {

    private static String cardD;

    /**
     * The current time in milliseconds makes the number unique per run, so a lookup by number
     * should find only this run's card.
     */
    private static final String CARD_NUMBER = "MIL/" + System.currentTimeMillis();

    @BeforeClass
    public static void data() throws Exception {
        TestApplication.start();
        Map<String, Object> vars = new HashMap<String, Object>();
        vars.put("numer_zlecenia", CARD_NUMBER);
        vars.put("klient", "Klient Milano");
        vars.put("zaklad_produkcyjny", "ZWC");
        cardD = P0050Data.process("d", vars);
        // Links cardD to CARD_NUMBER under numer_zlecenia; the test later expects this process id
        // back as oldProcessId.
        P0050Data.card("pm_idx_d", cardD, "numer_zlecenia", CARD_NUMBER);
        try (java.sql.Connection c = TestApplication.db(); java.sql.Statement s = c.createStatement()) {
            // Earlier marketing_KDC rows of package millano are removed first, so after the update
            // below only the new role holds that package and role pair.
            s.executeUpdate("DELETE FROM pm_roles WHERE roleid = 'marketing_KDC' AND packageid = 'millano'");
        }
        P0050Data.userWithRole("milmarketing", "marketing_KDC");
        try (java.sql.Connection c = TestApplication.db(); java.sql.Statement s = c.createStatement()) {
            // max(id) has to be the role row just inserted by userWithRole, so nothing else may
            // insert into pm_roles between the two statements.
            s.executeUpdate("UPDATE pm_roles SET packageid = 'millano', processdefid = 'ko' WHERE id = (SELECT max(id) FROM pm_roles)");
        }
    }

    private static String get(String path) throws Exception {
        return get(path, null);
    }

    private static String get(String path, String cookie) throws Exception {
        HttpURLConnection connection = TestApplication.open(path);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The "\\A" delimiter matches only at the start of input, so next() returns the whole
            // body and an empty body gives "". An error status makes getInputStream throw, which
            // fails the test.
            return in.useDelimiter("\\A").hasNext() ? in.next() : "";
        }
    }

    /** The session cookie of the user (password x, as P0050Data.userWithRole stores it). */
    private static String login(String user) throws Exception {
        return TestApplication.login(user, "x");
    }

    private static String processData(String user, String cardNumber) throws Exception {
        // Passes a null cookie, so no Cookie header is sent.
        return processData(null, user, cardNumber);
    }

    private static String processData(String cookie, String user, String cardNumber) throws Exception {
        // Only the cookie, userLogin and aktualizacjaKartyD vary; the process and activity ids are
        // fixed values and the card type is always D.
        return get("/milano/pko/processdata?sProcessId=p&sActivityId=a&aktualizacja=&aktualizacjaTypKarty=D&userLogin="
                + user + "&aktualizacjaKartyC=&aktualizacjaKartyD=" + cardNumber, cookie);
    }

    @Test
    public void processDataOfTheCardDOrTheRefusal() throws Exception {
        // Without a cookie the request for the existing card returns its klient value and the id
        // of cardD.
        String answer = processData("milother", CARD_NUMBER);
        assertTrue(answer, answer.contains("\"klient\":\"Klient Milano\""));
        assertTrue(answer, answer.contains("\"oldProcessId\":\"" + cardD + "\""));
        // the logged-in user is checked, whatever login the request names
        assertEquals("{\"error\":\"MARKETINGKDC\"}", processData(login("milmarketing"), "milother", CARD_NUMBER));
        // A card number that has no index row yields the BRAKDANYCH error.
        assertEquals("{\"error\":\"BRAKDANYCH\"}", processData("milother", "MIL/NONE"));
    }

    @Test
    public void processDocumentCopiesTheCardsDocumentsToTheNewProcess() throws Exception {
        DocumentClass d = P0050Data.documentClass("D");
        DocumentClass dAttachments = P0050Data.documentClass("D - załączniki");
        // The class is created even though it is not attached to anything here, because the copy
        // to a type C target is counted in this class.
        P0050Data.documentClass("C - załączniki");
        String old = P0050Data.process("d", null);
        String oldActivity = P0050Data.openActivity(old);
        ServiceFactory.getDocumentService().attachDocumentToProcess(P0050Data.document(d, "karta.pdf", "karta"),
                "admin", old, oldActivity);
        ServiceFactory.getDocumentService().attachDocumentToProcess(
                P0050Data.document(dAttachments, "zdjecie.jpg", "zdjecie"), "admin", old, oldActivity);

        // Copying with aktualizacjaTypKarty=C to a "ko" process must leave two files in class "C -
        // załączniki": the one from class D and the one from class "D - załączniki".
        String target = P0050Data.process("ko", null);
        get("/milano/pko/processdocument?oldProcessId=" + old + "&processId=" + target + "&activityId="
                + P0050Data.openActivity(target) + "&aktualizacjaTypKarty=C&userLogin=admin");
        assertEquals("2", P0050Data.value("SELECT count(*) FROM pm_process_documents pd JOIN pm_files f ON f.id = pd.fileid "
                + "JOIN pm_docclass dc ON dc.id = f.docclass_id WHERE dc.name = 'C - załączniki' AND pd.process_id = '"
                + target + "'"));

        // processdocumentD copies to a new "d" process; string_agg joins the descriptions sorted
        // by name, giving exactly the two source files.
        String targetD = P0050Data.process("d", null);
        get("/milano/pko/processdocumentD?oldProcessId=" + old + "&processId=" + targetD + "&activityId="
                + P0050Data.openActivity(targetD) + "&aktualizacjaTypKarty=D&userLogin=admin");
        assertEquals("karta.pdf,zdjecie.jpg", P0050Data.value("SELECT string_agg(f.description, ',' ORDER BY f.description) "
                + "FROM pm_process_documents pd JOIN pm_files f ON f.id = pd.fileid WHERE pd.process_id = '" + targetD + "'"));
    }
}
