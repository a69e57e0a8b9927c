/*
 * Runs each P0050 tool step of the p0050_test package by starting its process definition through
 * P0050Data.process, then checks the variables the step set and the rows it wrote. Class setup
 * installs the package, recreates user agentjan, creates document classes A to D and gives each
 * approver role to one login. run turns name/value pairs into start variables and returns the
 * process context with processId added; storedPdf uses that id to read the PDF a step filed. fails
 * counts an IllegalStateException from the start as the step failing. Tests that change shared
 * rows undo them in finally blocks.
 */
package com.talrarex.util.extension.P0050;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.talrarex.test.P0050Data;
import com.talrarex.test.TestApplication;
import com.valdador.pwfl.util.ServiceFactory;

/** C7: the P0050 tool agents, each run by the engine stand-in for the tool activity of its process (p0050_test). */
public class P0050ToolAgentsTest {

    /**
     * Kept so that removePackage can delete the installed package file after all tests.
     */
    private static File packageFile;

    @BeforeClass
    public static void data() throws Exception {
        TestApplication.start();
        packageFile = P0050Data.installPackage("p0050_test.xpdl");
        try (Connection c = TestApplication.db(); Statement s = c.createStatement()) {
            // Deleting first lets the insert succeed even when agentjan is left over from an
            // earlier run.
            s.executeUpdate("DELETE FROM usertable WHERE userid = 'agentjan'");
            s.executeUpdate("INSERT INTO usertable (userid, firstname, lastname, passwd, active) "
                    + "VALUES ('agentjan', 'Jan', 'Agent', 'x', true)");
        }
        // These are the classes the card steps file their PDFs in: C, D, B and A below.
        for (String name : new String[] { "A", "B", "C", "D" }) {
            P0050Data.documentClass(name);
        }
        // Each pair is a login and the role given to it. The client steps below expect agentakc,
        // agentakcz, agentakcw, agentzaop, agentlog and agentlab, and the card steps expect
        // agentreal.
        String[][] roles = { { "agentakc", "akceptujacy_zamowienie_na_karte_opakowania" },
                { "agentakcz", "akceptujacy_zamowienie_konstrukcji_skladowych_opakowania" },
                { "agentakcw", "akceptujacy_zamowienie_na_wzor_opakowania" }, { "agentzaop", "zaopatrzenie_KDC" },
                { "agentlog", "logistyka" }, { "agentlab", "laboratorium_KDC" },
                { "agentreal", "realizujacy_zamowienie_na_karte_opakowania" } };
        for (String[] role : roles) {
            P0050Data.userWithRole(role[0], role[1]);
        }
    }

    @AfterClass
    public static void removePackage() {
        packageFile.delete();
    }

    /**
     * namesAndValues alternates names and values, so run("x", "a", "1", "b", null) starts with a=1
     * and b=null. An odd count throws ArrayIndexOutOfBoundsException at the last name.
     */
    private static Map<String, Object> run(String processDefId, String... namesAndValues) {
        Map<String, Object> vars = new HashMap<String, Object>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            vars.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        String processId = P0050Data.process("p0050_test", processDefId, vars);
        // The context is read after the start, so it holds what the tool step wrote. processId is
        // added for storedPdf and the later lookups.
        Map<String, Object> context = ServiceFactory.getProcessService().getProcessContext(processId);
        context.put("processId", processId);
        return context;
    }

    @Test
    public void startStepsNumberTheOrderAndSetTheSalesperson() {
        Map<String, Object> pko = run("start_pko", "Initiator", "agentjan");
        String number = (String) pko.get("numer_zlecenia");
        // The number is passed as the assertion message, so a mismatch shows the actual value.
        assertTrue(number, number.matches("\\d{4}_\\d{5}"));
        assertEquals("Jan Agent\n", pko.get("handlowiec"));
        assertEquals("agentjan", pko.get("handlowiec_login"));
        assertEquals("AKTUALNA", pko.get("status_karty"));

        Map<String, Object> gw = run("start_gw", "Initiator", "agentjan");
        // Consecutive starts draw consecutive numbers. The part after the underscore (from index
        // 5) is compared as integers, so 1234_00017 for start_pko means 1234_00018 for start_gw.
        assertEquals(Integer.parseInt(number.substring(5)) + 1, Integer.parseInt(((String) gw.get("numer_zlecenia")).substring(5)));
        assertEquals("agentjan", gw.get("marketing_login"));
        assertEquals("Jan Agent\n", gw.get("marketing_nazwisko"));

        Map<String, Object> zkso = run("start_zkso", "Initiator", "agentjan");
        assertEquals("agentjan", zkso.get("handlowiec_login"));
        assertEquals("1", zkso.get("nr_karty"));
        // With status AUTO and no Initiator, start_zkso leaves numer_zlecenia empty.
        assertEquals("", run("start_zkso", "status", "AUTO").get("numer_zlecenia"));

        Map<String, Object> zwwg = run("start_zwwg", "Initiator", "agentjan");
        assertTrue(((String) zwwg.get("numer_zlecenia")).matches("\\d{4}_\\d{5}"));
        assertEquals("Jan Agent\n", zwwg.get("handlowiec"));
    }

    @Test
    public void clientStepsInsertTheClientAndPickTheApprovers() throws Exception {
        try (Connection c = TestApplication.db(); Statement s = c.createStatement()) {
            // Removing clients left from earlier runs lets the counts below be exact.
            s.executeUpdate("DELETE FROM pm_cust_klient WHERE nazwa_klienta LIKE 'Agent %'");
        }
        assertEquals("agentakc", run("klient_pko", "klient", "Agent Klient").get("akceptujacy_login"));
        // An akceptujacy_login already present in the variables is kept rather than replaced by
        // the role's login.
        assertEquals("chosen", run("klient_pko", "klient", "Agent Klient", "akceptujacy_login", "chosen")
                .get("akceptujacy_login"));
        // After two klient_pko runs with the same client name, only one client row is expected.
        assertEquals("1", P0050Data.value("SELECT count(*) FROM pm_cust_klient WHERE nazwa_klienta = 'Agent Klient'"));

        Map<String, Object> gw = run("klient_gw", "klient", "Agent GW", "zaklad_produkcyjny", "KDC Pomorzanka");
        assertEquals("agentzaop", gw.get("zaopatrzenie_login"));
        assertEquals("agentlog", gw.get("logistyka_login"));
        assertEquals("agentlab", gw.get("laboratorium_login"));
        assertEquals("agentakcz", run("klient_zkso", "klient", "Agent ZKSO").get("akceptujacy_login"));
        assertEquals("agentakcw", run("klient_zwwg", "klient", "Agent ZWWG").get("akceptujacy_login"));
        assertEquals("3", P0050Data.value("SELECT count(*) FROM pm_cust_klient WHERE nazwa_klienta IN "
                + "('Agent GW', 'Agent ZKSO', 'Agent ZWWG')"));
    }

    /**
     * Finds the id of the file the process filed in the named class by joining
     * pm_process_documents, pm_files and pm_docclass, then returns the PDF's text through
     * TestApplication.pdfText.
     */
    private static String storedPdf(String processId, String docClass) throws Exception {
        String fileId = P0050Data.value("SELECT f.id FROM pm_process_documents pd JOIN pm_files f ON f.id = pd.fileid "
                + "JOIN pm_docclass dc ON dc.id = f.docclass_id WHERE dc.name = '" + docClass + "' AND pd.process_id = '"
                + processId + "'");
        try (InputStream in = ServiceFactory.getFileService().getFileInputStream(Long.valueOf(fileId))) {
            return TestApplication.pdfText(in);
        }
    }

    @Test
    public void cardStepsStoreAPdfInTheirClass() throws Exception {
        Map<String, Object> pko = run("karta_pko", "numer_zlecenia", "2026_90001", "klient", "Zakłady Łąka");
        // the shipped template of the schema's rows, filled with the process's variables
        String card = storedPdf((String) pko.get("processId"), "C");
        assertTrue(card, card.contains("Karta zlecenia 2026_90001, klient Zakłady Łąka"));
        // realizers, then the (here no) dividers of the role
        assertEquals("agentreal;", pko.get("realizator_login"));

        // Card AG/C0 starts as AKTUALNA in pm_idx_ko. karta_gw, given aktualizacja AG/C0, is
        // expected to file a D PDF and turn that card ARCHIWALNA.
        P0050Data.card("pm_idx_ko", "agent_c_old", "numer_zlecenia", "AG/C0", "status_karty", "AKTUALNA");
        Map<String, Object> gw = run("karta_gw", "aktualizacja", "AG/C0");
        assertTrue(storedPdf((String) gw.get("processId"), "D").contains("Karta zlecenia"));
        assertEquals("ARCHIWALNA", P0050Data.value("SELECT status_karty FROM pm_idx_ko WHERE numer_zlecenia = 'AG/C0'"));

        // karta_zkso runs with no variables and still files a PDF in class B.
        assertTrue(storedPdf((String) run("karta_zkso").get("processId"), "B").contains("Karta zlecenia"));

        // DocIds starts empty, and the step is expected to set it to the id of the A-class file
        // whose description is <processId>.pdf.
        Map<String, Object> zwwg = run("karta_zwwg", "DocIds", "");
        assertEquals(P0050Data.value("SELECT f.id FROM pm_files f JOIN pm_docclass dc ON dc.id = f.docclass_id "
                + "WHERE dc.name = 'A' AND f.description = '" + zwwg.get("processId") + ".pdf'"), zwwg.get("DocIds"));
    }

    /**
     * Only IllegalStateException counts as a failed start; any other exception propagates and
     * fails the test.
     */
    private static boolean fails(String processDefId, String... namesAndValues) {
        try {
            run(processDefId, namesAndValues);
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    @Test
    public void stepsThatCannotDoTheirWorkFailTheProcessStart() throws Exception {
        // A null handlowiec_login or a null status makes the start steps fail.
        assertTrue(fails("start_pko", "Initiator", "agentjan", "handlowiec_login", null));
        assertTrue(fails("start_zkso", "Initiator", "agentjan", "status", null));
        // The template path is saved so the finally block can reinsert the ZWWG row whatever the
        // outcome.
        String template = P0050Data.value("SELECT template_path FROM pm_document_templates WHERE name = 'ZWWG'");
        try (Connection c = TestApplication.db(); Statement s = c.createStatement()) {
            s.executeUpdate("DELETE FROM pm_document_templates WHERE name = 'ZWWG'");
            assertTrue(fails("karta_zwwg", "DocIds", ""));
        } finally {
            try (Connection c = TestApplication.db(); Statement s = c.createStatement()) {
                s.executeUpdate("INSERT INTO pm_document_templates VALUES ('ZWWG', '" + template + "')");
            }
        }
    }

    @Test
    public void cardIndexesTakeOnlyTheActionsOfTheirProcess() throws Exception {
        long classId = P0050Data.documentClass("B").getId();
        try (Connection c = TestApplication.db(); Statement s = c.createStatement()) {
            for (String index : new String[] { "agent_wlasny", "agent_obcy" }) {
                // Adds each index to class B only when no index of that name exists yet, so
                // repeated runs do not add it twice.
                s.executeUpdate("INSERT INTO pm_docclass_index (docclass_id, name, type) SELECT " + classId + ", '"
                        + index + "', 'string' WHERE NOT EXISTS (SELECT 1 FROM pm_docclass_index WHERE name = '" + index
                        + "')");
            }
            // Two actions on class B: one names this package's karta_zkso process and the other
            // names zz_inny_proces. Both would copy klient into an index.
            s.executeUpdate("INSERT INTO pm_docclass_actions (docclass_id, action_source, action_type, action_value, "
                    + "action_value2) VALUES (" + classId + ", 'changeProcessData', 'rewriteIdxFromProcessToDoc', "
                    + "'p0050_test_karta_zkso', 'agent_wlasny=klient'), (" + classId + ", 'changeProcessData', "
                    + "'rewriteIdxFromProcessToDoc', 'zz_inny_proces', 'agent_obcy=klient')");
        }
        try {
            String processId = (String) run("karta_zkso", "klient", "Agent Indeks").get("processId");
            String row = " FROM pm_idx000" + classId + " i JOIN pm_process_documents pd ON pd.fileid = i.fileid "
                    + "WHERE pd.process_id = '" + processId + "'";
            // Index columns are named 'idx000' plus the pm_docclass_index id, so the column name
            // is looked up first and spliced into the row query.
            String column = "SELECT 'idx000' || id FROM pm_docclass_index WHERE name = ";
            assertEquals("Agent Indeks", P0050Data.value("SELECT " + P0050Data.value(column + "'agent_wlasny'") + row));
            // agent_obcy stays null because its action names another process.
            assertNull(P0050Data.value("SELECT " + P0050Data.value(column + "'agent_obcy'") + row));
        } finally {
            try (Connection c = TestApplication.db(); Statement s = c.createStatement()) {
                // Deletes both inserted actions by their action_value2; the index definitions
                // stay.
                s.executeUpdate("DELETE FROM pm_docclass_actions WHERE action_value2 LIKE 'agent_%'");
            }
        }
    }

    @Test
    public void cancelStepsSetTheCardStatuses() throws Exception {
        P0050Data.card("pm_idx_ko", "agent_c1", "numer_zlecenia", "AN/C1", "status_karty", "ARCHIWALNA");
        P0050Data.card("pm_idx_ko", "agent_c2", "numer_zlecenia", "AN/C2", "status_karty", "AKTUALNA");
        // anuluj_pko gets the card to cancel (AN/C2) and the card it updated (AN/C1). The first is
        // expected to become ANULOWANA and the archived one to become AKTUALNA again.
        Map<String, Object> pko = run("anuluj_pko", "numer_zlecenia", "AN/C2", "aktualizacja_karty_c", "AN/C1");
        assertEquals("ANULOWANA", pko.get("status_karty"));
        assertEquals("ANULOWANA", P0050Data.value("SELECT status_karty FROM pm_idx_ko WHERE numer_zlecenia = 'AN/C2'"));
        assertEquals("AKTUALNA", P0050Data.value("SELECT status_karty FROM pm_idx_ko WHERE numer_zlecenia = 'AN/C1'"));

        P0050Data.card("pm_idx_d", "agent_d1", "numer_zlecenia", "AN/D1", "status_karty", "ARCHIWALNA");
        P0050Data.card("pm_idx_d", "agent_d2", "numer_zlecenia", "AN/D2", "status_karty", "AKTUALNA");
        // anuluj_gw is checked the same way on pm_idx_d, using aktualizacja_karty_d.
        run("anuluj_gw", "numer_zlecenia", "AN/D2", "aktualizacja_karty_d", "AN/D1");
        assertEquals("ANULOWANA", P0050Data.value("SELECT status_karty FROM pm_idx_d WHERE numer_zlecenia = 'AN/D2'"));
        assertEquals("AKTUALNA", P0050Data.value("SELECT status_karty FROM pm_idx_d WHERE numer_zlecenia = 'AN/D1'"));
    }
}
