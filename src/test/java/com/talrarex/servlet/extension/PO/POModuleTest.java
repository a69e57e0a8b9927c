/*
 * Exercises the PO module's CreateConfiguration, GetPO and Save endpoints end to end against the
 * running application. The class setup copies a test XPDL package into the repository. It also
 * writes the module's XML into the configured folder with the database name filled in, and
 * recreates a po_orders table with four rows. Each test starts a new process, stores an earlier
 * choice on its wybor activity, and calls CreateConfiguration first, because GetPO needs the
 * confFilePath it returns. Two tests rename or rewrite the shared XML for their run and restore it
 * in a finally block, so tests that run later still read the original file.
 */
package com.talrarex.servlet.extension.PO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.enhydra.shark.Shark;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.talrarex.CUF.util.extension.SharkClientFunctions;
import com.talrarex.servlet.extension.P0047.P0047ServletsTest;
import com.talrarex.test.TestApplication;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

/**
 * C8: the PO module's order-picking window over HTTP: CreateConfiguration, GetPO and Save for a process whose
 * XML (po_zamowienia.xml of the test data) points at an orders table of the local database.
 */
public class POModuleTest {


    /**
     * Kept so the package copied in at setup can be deleted after the last test.
     */
    private static File packageFile;

    @BeforeClass
    public static void prepare() throws Exception {
        TestApplication.start();
        packageFile = new File(XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH, "po_test.xpdl");
        Files.copy(Paths.get("src/test/resources/xpdl/po_test.xpdl"), packageFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        String dbName = Shark.getInstance().getProperties().getProperty("DB.Url").replaceAll(".*/", "");
        // The DBNAME token in the test XML is replaced so the module's query reaches the local
        // database.
        String xml = new String(Files.readAllBytes(Paths.get("src/test/resources/PO/po_zamowienia.xml")),
                StandardCharsets.UTF_8).replace("DBNAME", dbName);
        File folder = new File(Shark.getInstance().getProperties().getProperty("POModuleConfigPath"));
        // The folder is created if absent, so writing the XML also works on a first run.
        folder.mkdirs();
        Files.write(new File(folder, "po_zamowienia.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        try (Connection connection = TestApplication.db(); Statement statement = connection.createStatement()) {
            // Dropping and recreating the table gives each run the same four rows regardless of
            // earlier runs.
            statement.executeUpdate("DROP TABLE IF EXISTS po_orders");
            statement.executeUpdate("CREATE TABLE po_orders (order_no varchar(20) PRIMARY KEY, supplier varchar(50), "
                    + "qty integer, price double precision)");
            // Three rows belong to ACME and one to OTHER; the dostawca criterion of ACME in the
            // tests is expected to leave three.
            statement.executeUpdate("INSERT INTO po_orders VALUES ('A1', 'ACME', 3, 2.5), ('A2', 'ACME', 5, 1.0), "
                    + "('A3', 'ACME', 1, 10), ('B1', 'OTHER', 9, 1)");
        }
    }

    /** A new process of po_zamowienia (engine stand-in) with the activity's earlier choice; its id and its activity's. */
    private static String[] newProcess() throws Exception {
        // The process comes from the po_test package copied in at setup.
        String processId = ServiceFactory.getProcessService()
                .createProcess(new ProcessBuilderDefinition("po_zamowienia", "admin", "admin", "po_test"));
        String activityId;
        try (Connection connection = TestApplication.db(); PreparedStatement statement = connection
                .prepareStatement("SELECT id FROM activities WHERE processid = ? AND activitydefinitionid = 'wybor'")) {
            statement.setString(1, processId);
            try (ResultSet result = statement.executeQuery()) {
                // The id is taken from the first matching row.
                result.next();
                activityId = result.getString(1);
            }
        }
        // Both values are semicolon lists paired by position, so A1 goes with 10 and A2 with 20.
        // CreateConfiguration is expected to return them as initialChoice.
        Map<String, Object> choice = new HashMap<String, Object>();
        choice.put("wybrane_zamowienia", "A1;A2");
        choice.put("ilosci", "10;20");
        SharkClientFunctions.setActivityContextMap(processId, activityId, choice);
        return new String[] { processId, activityId };
    }

    private static JSONObject post(String path, String... params) throws Exception {
        // Sends name/value pairs through the P0047 test helper and parses the answer as a JSON
        // object.
        return new JSONObject(P0047ServletsTest.post(path, params));
    }

    @AfterClass
    public static void removePackage() {
        // Only the copied package is removed; the XML in the config folder and the po_orders table
        // stay.
        packageFile.delete();
    }

    private static JSONObject createConfiguration(String[] process) throws Exception {
        return post("/CreateConfiguration", "processId", process[0], "activityId", process[1]);
    }

    private static JSONObject getPO(String confFilePath, String... more) throws Exception {
        // The defaults ask for the first page of two rows, with the dostawca variable equal to
        // ACME, sorted by qty descending, and with A2 already chosen at amount 5.
        String[] params = { "confFilePath", confFilePath, "start", "0", "limit", "2", "varIds", "dostawca",
                "varValues", "ACME", "sortBy", "qty", "sortDir", "DESC", "choosen", "[{\"order_no\":\"A2\",\"po_amount\":\"5\"}]" };
        // Any extra pairs are appended after the defaults, so one call can add filters or the
        // nonzero flag.
        String[] all = new String[params.length + more.length];
        System.arraycopy(params, 0, all, 0, params.length);
        System.arraycopy(more, 0, all, params.length, more.length);
        return post("/GetPO", all);
    }

    @Test
    public void createConfigurationAnswersTheColumnsAndTheActivitysChoice() throws Exception {
        JSONObject conf = createConfiguration(newProcess());
        assertTrue(conf.getString("answerMessage"), conf.getBoolean("createConf"));
        JSONArray columns = conf.getJSONArray("columnDefinitions");
        // Five column definitions are expected, with qty third and typed int.
        assertEquals(5, columns.length());
        assertEquals("qty", columns.getJSONObject(2).getString("dataIndex"));
        assertEquals("int", columns.getJSONObject(2).getString("type"));
        assertEquals("worth", conf.getJSONArray("expressionColumns").getJSONObject(0).getString("id"));
        assertEquals("DESC", conf.getString("sortByDirection"));
        assertEquals(2, conf.getInt("pageSize"));
        JSONArray choice = conf.getJSONArray("initialChoice");
        assertEquals(2, choice.length());
        // The second choice pairs A2 with 20, the second item of each list stored by newProcess.
        assertEquals("A2", choice.getJSONObject(1).getString("order_no"));
        assertEquals("20", choice.getJSONObject(1).getString("po_amount"));
        assertTrue(conf.getString("confFilePath").endsWith("po_zamowienia.xml"));
    }

    @Test
    public void getPOPagesSortsKeepsTheChosenAmountsAndComputesTheExpression() throws Exception {
        String confFilePath = createConfiguration(newProcess()).getString("confFilePath");
        // The ACME rows sorted by qty descending are A2 (5), A1 (3) and A3 (1), so a page of two
        // holds A2 and A1. The expected worth values equal qty times price: 5 × 1.0 = 5.0 and 3 ×
        // 2.5 = 7.5.
        JSONObject page = getPO(confFilePath);
        assertEquals(3, page.getInt("total")); // ACME only: the process variable criterion
        JSONArray rows = page.getJSONArray("results");
        assertEquals(2, rows.length());
        assertEquals("A2", rows.getJSONObject(0).getString("order_no"));
        assertEquals("5", rows.getJSONObject(0).getString("po_amount"));
        assertEquals("5.0", rows.getJSONObject(0).getString("worth"));
        assertEquals("A1", rows.getJSONObject(1).getString("order_no"));
        // A1 is not in the choosen list, so its amount is 0, while A2 keeps the 5 given there.
        assertEquals("0", rows.getJSONObject(1).getString("po_amount"));
        assertEquals("7.5", rows.getJSONObject(1).getString("worth"));
    }

    @Test
    public void getPOFiltersWithoutRegardToCaseAndShowsOnlyTheChosenRowsWhenAsked() throws Exception {
        String confFilePath = createConfiguration(newProcess()).getString("confFilePath");
        // Among the ACME rows, the filter "a" is expected to match A1 to A3 whatever the case. The
        // qty range 2 to 4 then keeps only A1, since A2 has qty 5 and A3 has qty 1.
        JSONObject filtered = getPO(confFilePath, "filterIds", "order_no;qty", "filterTypes", "string;int",
                "filterFroms", "a;2", "filterTos", ";4");
        assertEquals(1, filtered.getInt("total"));
        assertEquals("A1", filtered.getJSONArray("results").getJSONObject(0).getString("order_no"));
        // With nonzero set, only rows in the choosen list remain, which here is A2 alone.
        JSONObject chosen = getPO(confFilePath, "nonzero", "true");
        assertEquals(1, chosen.getInt("total"));
        assertEquals("A2", chosen.getJSONArray("results").getJSONObject(0).getString("order_no"));
    }

    @Test
    public void saveWritesTheSumTheListAndTheFixedValueIntoTheProcessAndTheActivity() throws Exception {
        String[] process = newProcess();
        createConfiguration(process);
        // The selection is A1 at 10 and A3 at 25, so the expected sum is 10 + 25 = 35. zrodlo is
        // not in the request yet is expected as PO.
        JSONObject answer = post("/Save", "processId", process[0], "activityId", process[1], "selectedText",
                "[{\"order_no\":\"A1\",\"po_amount\":\"10\"},{\"order_no\":\"A3\",\"po_amount\":\"25\"}]");
        assertTrue(answer.getString("message"), answer.getBoolean("success"));
        assertEquals("35", answer.getJSONObject("formVariables").getString("suma"));
        assertEquals("PO", answer.getJSONObject("formVariables").getString("zrodlo"));
        try (Connection connection = TestApplication.db()) {
            PreparedStatement statement = connection.prepareStatement("SELECT d.variablevaluevchar, d.variablevaluelong "
                    + "FROM processdata d JOIN processes p ON p.oid = d.process WHERE p.id = ? AND d.variabledefinitionid = ?");
            statement.setString(1, process[0]);
            // Column 1 is the text value and column 2 the number value of the same process
            // variable row.
            assertEquals("A1;A3", value(statement, "wybrane_zamowienia", 1));
            assertEquals("10;25", value(statement, "ilosci", 1));
            assertEquals("PO", value(statement, "zrodlo", 1));
            // suma is read from the number column, while the list variables are read as text.
            assertEquals("35", value(statement, "suma", 2)); // stays a number
            PreparedStatement activity = connection.prepareStatement("SELECT d.variablevaluevchar FROM activitydata d "
                    + "JOIN activities a ON a.oid = d.activity WHERE a.id = ? AND d.variabledefinitionid = ?");
            activity.setString(1, process[1]);
            assertEquals("A1;A3", value(activity, "wybrane_zamowienia", 1));
        }
    }

    @Test
    public void aProcessWithoutItsXmlGetsTheMessage() throws Exception {
        String[] process = newProcess();
        File xml = new File(Shark.getInstance().getProperties().getProperty("POModuleConfigPath"), "po_zamowienia.xml");
        File away = new File(xml.getPath() + ".away");
        // The rename must succeed; otherwise the file would still be present and the missing-file
        // path would not run.
        assertTrue(xml.renameTo(away));
        try {
            JSONObject conf = createConfiguration(process);
            assertFalse(conf.getBoolean("createConf"));
            assertEquals("Brak pliku konfiguracyjnego modulu PO", conf.getString("answerMessage"));
        } finally {
            // The file is renamed back even if an assertion fails, because later tests need it.
            away.renameTo(xml);
        }
    }

    @Test
    public void criteriaWithoutTypeValueOrMappingDoNotFailTheConfiguration() throws Exception {
        String[] process = newProcess();
        File xml = new File(Shark.getInstance().getProperties().getProperty("POModuleConfigPath"), "po_zamowienia.xml");
        byte[] original = Files.readAllBytes(xml.toPath());
        // Each criterion lacks one part: the first has no Type, the second an empty Mapping, the
        // third no Mapping, the fourth no Value.
        String criteria = "<Criteria><Value>1</Value><Mapping>qty</Mapping></Criteria>"
                + "<Criteria><Type>fixed</Type><Value>1</Value><Mapping></Mapping></Criteria>"
                + "<Criteria><Type>fixed</Type><Value>1</Value></Criteria>"
                + "<Criteria><Type>variable</Type><Mapping>qty</Mapping></Criteria>";
        // The criteria go just before the closing Search tag of the original text.
        Files.write(xml.toPath(), new String(original, StandardCharsets.UTF_8).replace("</Search>", criteria + "</Search>")
                .getBytes(StandardCharsets.UTF_8));
        try {
            JSONObject conf = createConfiguration(process);
            assertTrue(conf.getString("answerMessage"), conf.getBoolean("createConf"));
            assertEquals("dostawca;", conf.getString("varIds")); // the criterion without a value keeps an empty one
        } finally {
            // The original bytes are written back, so tests that run later read the unchanged XML.
            Files.write(xml.toPath(), original);
        }
    }

    /**
     * Binds the variable name as the second parameter and reads the chosen column of the first
     * row, failing with that name if there is no row.
     */
    private static String value(PreparedStatement statement, String variable, int column) throws Exception {
        statement.setString(2, variable);
        try (ResultSet result = statement.executeQuery()) {
            assertTrue(variable, result.next());
            return result.getString(column);
        }
    }
}
