/*
 * Runs the e-invoice module's scheduled tasks through EFakturaTasks and checks their effects with
 * SQL on the test database. The column and update helpers bind positional values and open a
 * connection per call. RUN and nanoTime suffixes keep each test's rows apart from earlier runs.
 * Tests that touch the XPDL repository rely on the plusefaktura.xpdl file being removed after the
 * class.
 */
package com.talrarex.PlusEFaktura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.talrarex.PlusEFaktura.util.PlannedExternalTask.DocClassGenerator;
import com.talrarex.PlusEFaktura.util.PlannedExternalTask.ProcessGenerator;
import com.talrarex.PlusEFaktura.util.PlannedExternalTask.RunPlusEFakturaModule;
import com.talrarex.PlusEFaktura.util.PlannedExternalTask.TemplateVersionSetter;
import com.talrarex.test.TestApplication;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.scheduledTasks.ScheduledTasksManager;

/** E3 ClearSeenMails, E4 PrepareModuleForConfiguration, E5 document class tasks, E8 AddToProcesses, E9 SetTemplateVersion. */
public class EFakturaTasksTest {

    /**
     * One suffix per class load, shared by the tests for mailbox, category and class names.
     */
    private static final String RUN = String.valueOf(System.nanoTime());

    @BeforeClass
    public static void start() throws Exception {
        TestApplication.start();
    }

    /**
     * Removes the package file that the AddToProcesses test writes, so the next run starts without
     * it.
     */
    @AfterClass
    public static void removePackage() {
        new File(XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH, "plusefaktura.xpdl").delete();
    }

    /**
     * Returns the first column of each row as a string, in result order. values bind to
     * placeholders 1, 2, and so on.
     */
    private static List<String> column(String sql, Object... values) throws Exception {
        try (Connection c = TestApplication.db(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ResultSet rs = ps.executeQuery();
            List<String> result = new ArrayList<String>();
            while (rs.next()) {
                result.add(rs.getString(1));
            }
            return result;
        }
    }

    private static void update(String sql, Object... values) throws Exception {
        try (Connection c = TestApplication.db(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }

    @Test
    public void clearSeenMailsDeletesTheReadMessagesOfTheNamedMailboxesOnly() throws Exception {
        // Three mailboxes, of which only the first two are named to the task below.
        for (String mailbox : new String[] {"e3a" + RUN + "@example.com", "e3b" + RUN + "@example.com", "e3c" + RUN + "@example.com"}) {
            update("INSERT INTO pm_plusefaktura_seenmails (email, messageUid) VALUES (?, '1')", mailbox);
        }
        // The task takes one parameter listing mailboxes separated by comma and space.
        EFakturaTasks.run(RunPlusEFakturaModule.class, "ClearSeenMails", "e3a" + RUN + "@example.com, e3b" + RUN + "@example.com");
        // In LIKE, "_" matches any one character, so the pattern covers e3a, e3b and e3c. Only
        // e3c's row should remain.
        assertEquals(1, column("SELECT email FROM pm_plusefaktura_seenmails WHERE email LIKE ?", "e3_" + RUN + "@example.com").size());
    }

    @Test
    public void prepareModuleForConfigurationAddsItsFiveTasksThatRunAndRefuseThePlaceholders() throws Exception {
        String category = "E4 category " + RUN;
        EFakturaTasks.run(RunPlusEFakturaModule.class, "PrepareModuleForConfiguration", category);
        String tasks = "FROM pm_scheduled_tasks t JOIN pm_scheduled_task_categories c ON c.id = t.category_id"
                + " WHERE c.name = ?";
        // The task files its tasks under the given category. Five are expected, one of them
        // active.
        assertEquals(5, column("SELECT t.id " + tasks, category).size());
        assertEquals(1, column("SELECT t.id " + tasks + " AND t.active", category).size());
        // 19 parameters hold the placeholder value the task writes for settings still to be
        // configured.
        assertEquals(19, column("SELECT p.id FROM pm_scheduled_tasks_parameters p WHERE p.parameter_value = 'ustaw parametr'"
                + " AND p.scheduled_task_id IN (SELECT t.id " + tasks + ")", category).size());

        // next_run a minute in the past makes all five due at once.
        update("UPDATE pm_scheduled_tasks SET active = true, next_run = now() - interval '1 minute' WHERE id IN (SELECT t.id "
                + tasks + ")", category);
        // Restarting the manager makes it reload the changed rows. Otherwise it would keep the
        // schedule it loaded before the update.
        ScheduledTasksManager.getInstance().shutdown();
        ScheduledTasksManager.getInstance().init();
        long end = System.currentTimeMillis() + 20000;
        // Waits up to 20 seconds until none of the five has a null last_run.
        while (column("SELECT t.id " + tasks + " AND t.last_run IS NULL", category).size() > 0) {
            assertTrue("the five tasks did not run", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        update("UPDATE pm_scheduled_tasks SET active = false WHERE id IN (SELECT t.id " + tasks + ")", category);
        // No document class may carry the placeholder as its name, which shows the tasks refused
        // to act on unset parameters.
        assertTrue(column("SELECT id FROM pm_docclass WHERE name = 'ustaw parametr'").isEmpty());
    }

    @Test
    public void documentClassTasksCreateClassesIndexesAndTheTemplateClassSetting() throws Exception {
        String folder = new File("target/efaktura/archive" + System.nanoTime()).getAbsolutePath();
        // Index names and their types are given as parallel comma-separated lists.
        EFakturaTasks.run(DocClassGenerator.class, "GenerateDocClass", "E5 invoices " + RUN, "Invoices", "E5 device", folder, "NEVER",
                "Numer faktury,Kwota", "string,float", "false", "false", "false", "", "0");
        // Three indexes are expected: the two given and one named 'Faktura elektroniczna', which
        // the task adds on its own.
        assertEquals(3, column("SELECT i.name FROM pm_docclass_index i JOIN pm_docclass d ON d.id = i.docclass_id"
                + " WHERE d.name = ? AND i.name IN ('Faktura elektroniczna', 'Numer faktury', 'Kwota')", "E5 invoices " + RUN).size());

        EFakturaTasks.run(DocClassGenerator.class, "AddIndeciesForDocClass", "E5 invoices " + RUN, "Numer faktury,Termin", "string,date");
        // Adding "Numer faktury" again and "Termin" grows the class from 3 to 4 indexes, so the
        // existing name is not duplicated.
        assertEquals(Integer.valueOf(4), Integer.valueOf(column("SELECT i.name FROM pm_docclass_index i JOIN pm_docclass d"
                + " ON d.id = i.docclass_id WHERE d.name = ?", "E5 invoices " + RUN).size()));
        assertEquals("date", column("SELECT i.type FROM pm_docclass_index i JOIN pm_docclass d ON d.id = i.docclass_id"
                + " WHERE d.name = ? AND i.name = 'Termin'", "E5 invoices " + RUN).get(0));

        // The templates class must end with 6 indexes and be recorded as the setting read by the
        // query below.
        EFakturaTasks.run(DocClassGenerator.class, "GenerateTemplatesDocClass", "E5 templates " + RUN, "Templates", "E5 device", folder);
        assertEquals(6, column("SELECT i.name FROM pm_docclass_index i JOIN pm_docclass d ON d.id = i.docclass_id"
                + " WHERE d.name = ?", "E5 templates " + RUN).size());
        String setting = "SELECT value FROM pm_process_type_data WHERE process_type = 'pefaktur'"
                + " AND task_type = 'templatesadministration' AND field = 'templatesdocclass'";
        assertEquals("E5 templates " + RUN, column(setting).get(0));

        // Pointing the setting at an existing class replaces its value. An unknown class name
        // leaves it unchanged. get(0) throws if the setting row is missing.
        EFakturaTasks.run(DocClassGenerator.class, "SaveTempaltesDocClassInfo", "E5 invoices " + RUN);
        assertEquals("E5 invoices " + RUN, column(setting).get(0));
        EFakturaTasks.run(DocClassGenerator.class, "SaveTempaltesDocClassInfo", "E5 no such class " + RUN);
        assertEquals("E5 invoices " + RUN, column(setting).get(0));
    }

    @Test
    public void addToProcessesLoadsTheModulePackageIntoTheRepository() throws Exception {
        File repositoryFile = new File(XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH, "plusefaktura.xpdl");
        // Deleting the file first makes the null check prove that the package comes from the task
        // and not from an earlier run.
        repositoryFile.delete();
        assertNull(XpdlPackageManager.getInstance().getPackage("plusefaktura"));
        EFakturaTasks.run(ProcessGenerator.class, "AddToProcesses",
                new File("src/main/resources/com/talrarex/PlusEFaktura/plusefaktura.xpdl").getAbsolutePath());
        // The loaded package must contain the workflow process "templates".
        assertNotNull(XpdlPackageManager.getInstance().getPackage("plusefaktura").getWorkflowProcess("templates"));
    }

    @Test
    public void setTemplateVersionWritesTheVersionIntoEveryTemplateFileAndRefusesAnUnknownOne() throws Exception {
        File xml = new File("target/efaktura/template" + System.nanoTime() + ".xml");
        xml.getParentFile().mkdirs();
        // A one-index template file at version 1.0, registered as the supplier's template through
        // a pm_files row.
        Files.write(xml.toPath(), "<PlusEFakturaTemplate version=\"1.0\"><Index name=\"a\"/></PlusEFakturaTemplate>"
                .getBytes(StandardCharsets.UTF_8));
        EFakturaServletsTest.insertTemplate("e9@example.com", xml);

        EFakturaTasks.run(TemplateVersionSetter.class, "setTemplateVersionToAllTemplates", "2.0");
        assertTrue(new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8).contains("version=\"2.0\""));
        // A second run with an unknown version must leave the file at 2.0 with no trace of 9.9.
        EFakturaTasks.run(TemplateVersionSetter.class, "setTemplateVersionToAllTemplates", "9.9");
        String content = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
        assertTrue(content.contains("version=\"2.0\""));
        assertFalse(content.contains("9.9"));
    }
}
