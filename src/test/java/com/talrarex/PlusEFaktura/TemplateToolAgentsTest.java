/*
 * Drives the template and supplier administration processes of the plusefaktura package and checks
 * what they leave in the database. The class setup copies the package into the XPDL repository and
 * creates a document class with six indexes. Each test then starts a process through run. For the
 * templates definition, run attaches an optional document to the templatesadministration activity
 * and completes that activity in an engine transaction before returning the process context.
 * Results are read back through TemplatesManager and through column and index, which query the
 * class's index table directly, so start must set classId before index runs.
 */
package com.talrarex.PlusEFaktura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.talrarex.CUF.util.extension.SharkClientFunctions;
import com.talrarex.PlusEFaktura.util.PlusEFakturaHibernateUtil;
import com.talrarex.PlusEFaktura.util.PlusEFakturaTools;
import com.talrarex.PlusEFaktura.util.xpdl.Templates;
import com.talrarex.PlusEFaktura.util.xpdl.TemplatesManager;
import com.talrarex.test.TestApplication;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.process.ProcessDataService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

/** E10: AdminTemplateApplication and AdminMailApplication run by the engine stand-in for their activities. */
public class TemplateToolAgentsTest {

    /**
     * The nanoTime suffix gives each run a document class name of its own, so the class created in
     * start does not meet one left by an earlier run in the same database.
     */
    private static final String CLASS_NAME = "E10 templates " + System.nanoTime();
    /**
     * Id of the class created in start; index and the delete check splice it into the table name
     * pm_idx000 followed by this id.
     */
    private static Long classId;

    @BeforeClass
    public static void start() throws Exception {
        TestApplication.start();
        // The package has to be in the repository before run creates any process, since every
        // process definition run builds names plusefaktura as its package.
        Files.copy(new File("src/main/resources/com/talrarex/PlusEFaktura/plusefaktura.xpdl").toPath(),
                new File(XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH, "plusefaktura.xpdl").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // The six index names and the six types pair by position: Identyfikator szablonu and
        // Priorytet are integers, and the four between them are strings.
        assertTrue(PlusEFakturaTools.AddDocClassWithIndecies(CLASS_NAME, "Templates", "E10 device",
                new File("target/efaktura/e10").getAbsolutePath(), "NEVER",
                "Identyfikator szablonu,Email dostawcy,Email odbiorcy,Fraza,Wyst\u0105pienie frazy,Priorytet",
                "integer,string,string,string,string,integer", "false", "false", "false", "", "0"));
        // The add call answers only true or false, so the id is looked up by name afterwards.
        classId = ((DocumentClassService) SpringContext.getBean(DocumentClassService.class)).getDocumentClass(CLASS_NAME).getId();
    }

    @AfterClass
    public static void removePackage() {
        new File(XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH, "plusefaktura.xpdl").delete();
    }

    /**
     * The class name is saved as process data under these three keys before every process, so it
     * is in place whichever test runs first.
     */
    private static Map<String, Object> run(String processDefId, Map<String, Object> variables, WfDocument template)
            throws Exception {
        ((ProcessDataService) SpringContext.getBean(ProcessDataService.class)).saveProcessData("pefaktur",
                "templatesadministration", "templatesdocclass", CLASS_NAME);
        ProcessBuilderDefinition definition = new ProcessBuilderDefinition(processDefId, "admin", "admin", "plusefaktura");
        definition.setVariables(variables);
        String processId = ServiceFactory.getProcessService().createProcess(definition);
        // Only the templates definition gets its activity completed here; for any other definition
        // the context is read straight after createProcess, so the suppliers test relies on its
        // work being done by then.
        if ("templates".equals(processDefId)) {
            String activityId = column("SELECT id FROM activities WHERE processid = ? AND activitydefinitionid ="
                    + " 'templatesadministration'", processId);
            // A null template leaves the activity without a document, which the test uses for the
            // add that must fail and for the delete.
            if (template != null) {
                ServiceFactory.getDocumentService().attachDocumentToProcess(template, "admin", processId, activityId);
            }
            // The activity gets an empty context map, is completed and the transaction committed;
            // the finally clears the transaction whether complete or commit throws.
            SharkTransaction st = Shark.getInstance().createTransaction();
            try {
                SharkClientFunctions.setActivityContextMap(st, processId, activityId, new HashMap<String, Object>());
                SharkFunctions.getWfActivity(st, processId, activityId).complete(st);
                st.commit();
            } finally {
                SharkFunctions.ClearSharkTransaction(st);
            }
        }
        // The returned context holds the variables the completed activity wrote, such as status,
        // result and akcja.
        return ServiceFactory.getProcessService().getProcessContext(processId);
    }

    /**
     * Binds each value by position starting at 1 and returns the first column of the first row as
     * text, or null when no row matches; further rows are ignored.
     */
    private static String column(String sql, Object... values) throws Exception {
        try (Connection c = TestApplication.db(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * Parsing the index id as a long drops any leading zeros before it is spliced in; with id 7
     * and classId 3 the query is SELECT idx0007 FROM pm_idx0003 WHERE id = ?, and a non-numeric id
     * throws NumberFormatException.
     */
    private static String index(WfDocument document, String name) throws Exception {
        String indexId = PlusEFakturaTools.GetIndexIdForDocClass(CLASS_NAME, name);
        return column("SELECT idx000" + Long.parseLong(indexId) + " FROM pm_idx000" + classId + " WHERE id = ?",
                document.getId());
    }

    /**
     * Receiving email, phrase and phrase location stay empty and priority is always 2, which the
     * add check reads back from the Priorytet index.
     */
    private static Map<String, Object> template(String akcja, String email, String templateId) {
        Map<String, Object> variables = new HashMap<String, Object>();
        variables.put("akcja", akcja);
        variables.put("email", email);
        variables.put("receivingemail", "");
        variables.put("templateid", templateId);
        variables.put("phrase", "");
        variables.put("phraselocation", "");
        variables.put("priority", "2");
        return variables;
    }

    @Test
    public void templatesAreAddedChangedAndDeletedWithTheirFilesIndexes() throws Exception {
        DocumentDefinition definition = new DocumentDefinition();
        definition.setDocumentClassId(classId);
        definition.setFileName("template.xml");
        definition.setUserName("admin");
        definition.setInputStream(new ByteArrayInputStream("<PlusEFakturaTemplate version=\"2.0\"/>"
                .getBytes(StandardCharsets.UTF_8)));
        // An empty index map leaves every index for the add run to fill.
        definition.setIndexes(new HashMap<Long, Object>());
        WfDocument document = ServiceFactory.getDocumentService().addDocument(definition);

        // An empty templateid asks for a new template, and the attached document becomes its file.
        Map<String, Object> added = run("templates", template("add", "e10@example.com", ""), document);
        assertEquals(added.get("result").toString(), "OK", added.get("status"));
        // After success akcja is set to result, while the failing add below sets it to back.
        assertEquals("result", added.get("akcja"));
        // The new template id is taken from the document's Identyfikator szablonu index, not from
        // the context.
        String templateId = index(document, "Identyfikator szablonu");
        Templates row = TemplatesManager.getTemplateById(Long.parseLong(templateId));
        assertEquals("e10@example.com", row.getEmail());
        assertEquals(document.getFile().getId().longValue(), row.getFileId());
        assertEquals("e10@example.com", index(document, "Email dostawcy"));
        assertEquals("2", index(document, "Priorytet"));

        // Modify reuses the same document and id and must change both the template row and the
        // Email dostawcy index.
        Map<String, Object> changed = run("templates", template("modify", "e10-new@example.com", templateId), document);
        assertEquals("OK", changed.get("status"));
        assertEquals("e10-new@example.com", TemplatesManager.getTemplateById(Long.parseLong(templateId)).getEmail());
        assertEquals("e10-new@example.com", index(document, "Email dostawcy"));

        Map<String, Object> missing = run("templates", template("add", "e10-none@example.com", ""), null);
        assertEquals("ERROR", missing.get("status"));
        assertEquals("back", missing.get("akcja"));

        Map<String, Object> deleted = run("templates", template("delete", "", templateId), null);
        assertEquals("OK", deleted.get("status"));
        assertNull(TemplatesManager.getTemplateById(Long.parseLong(templateId)));
        // Delete removes the document's index row as well as the template row.
        assertNull(column("SELECT id FROM pm_idx000" + classId + " WHERE id = ?", document.getId()));
    }

    @Test
    public void suppliersAreAddedWithoutATemplateAndFoundAsSuch() throws Exception {
        Map<String, Object> variables = new HashMap<String, Object>();
        variables.put("email", "e10-a@example.com;e10-b@example.com");
        variables.put("receivingemail", "inbox@example.com");
        Map<String, Object> context = run("suppliers", variables, null);
        assertEquals("OK", context.get("status"));
        Templates supplier = TemplatesManager.getTemplateWithoutPath("e10-b@example.com", "inbox@example.com");
        assertNotNull(supplier);
        // An entry added without a template has file id -1.
        assertEquals(-1L, supplier.getFileId());
        // getTemplates must return nothing for the other address added by the same call.
        assertTrue(TemplatesManager.getTemplates("e10-a@example.com", "inbox@example.com").isEmpty());
    }

    @Test
    public void aRebuiltSessionFactoryAnswersTheSupplierCheckWithoutARecipient() throws Exception {
        EFakturaServletsTest.insertTemplate("e10-c@example.com", "", null);
        // The session factory is rebuilt after the insert, so the check with a null recipient runs
        // on the fresh factory.
        PlusEFakturaHibernateUtil.initSessionFactory();
        assertTrue(TemplatesManager.doesSupplierHaveTemplate("e10-c@example.com", null));
    }
}
