/*
 * HTTP tests of the orders controller in the running test application. Before the tests, the XPDL
 * package ie_zamowienia is copied into the engine's package repository; after them, it is removed.
 * get sends a GET, requires status 200 and parses the body as JSON, so errors show in the JSON's
 * success and message fields rather than in the status. The second test prepares a source process
 * with three variables and checks that the controller's new process received them and opened its
 * first activity.
 */
package com.valdador.pwfl.servlet.extension.P0047.zamowienia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.talrarex.CUF.util.extension.SharkClientFunctions;
import com.talrarex.test.TestApplication;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

/** C3: the orders controller over HTTP (its order data come from the ERP, which cannot be reached here). */
public class ZamowieniaControllerTest {

    private static File packageFile;

    @BeforeClass
    public static void startApplication() throws Exception {
        TestApplication.start();
        // The package must sit in the repository directory, under that exact file name, before any
        // process of ie_zamowienia is created. REPLACE_EXISTING lets a rerun overwrite a copy left
        // from an earlier run.
        packageFile = new File(XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH, "ie_zamowienia.xpdl");
        Files.copy(Paths.get("src/test/resources/xpdl/ie_zamowienia.xpdl"), packageFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    @AfterClass
    public static void removePackage() {
        // Removes the copied package so it does not stay in the repository after the tests.
        packageFile.delete();
    }

    private static JSONObject get(String path) throws Exception {
        HttpURLConnection connection = TestApplication.open(path);
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
        }
    }

    @Test
    public void orderDataAnswerFailureWhenTheErpIsUnreachable() throws Exception {
        // Both data types must fail the same way, with an empty records array.
        for (String type : new String[] { "NAGLOWEK", "POZYCJE" }) {
            JSONObject answer = get("/custom/zamowienia/PobierzDaneZamowienia?idzamowienia=Z1&typ=" + type);
            assertFalse(answer.getBoolean("success"));
            assertEquals("Blad odczytu zestawow danych.", answer.getString("message"));
            assertTrue(answer.getJSONArray("records").isEmpty());
        }
    }

    @Test
    public void newOrderProcessTakesTheThreeVariablesAndAnswersItsFirstActivity() throws Exception {
        // The source process is created from the package copied in startApplication, and its
        // context is then set to the three variables the controller copies.
        String source = ServiceFactory.getProcessService()
                .createProcess(new ProcessBuilderDefinition("zapotrzebowanie", "admin", "admin", "ie_zamowienia"));
        Map<String, Object> variables = new HashMap<String, Object>();
        variables.put("Initiator", "admin");
        variables.put("zamawiajacy", "jan");
        variables.put("skladajacy_zamowienie", "anna");
        SharkClientFunctions.setProcessContextMap(source, variables);

        // activityid is given an arbitrary value; the test expects success anyway, with the new
        // process's id and first activity in the answer.
        JSONObject answer = get("/custom/zamowienia/TworzenieNowegoProcesu?processid=" + source + "&activityid=x");
        assertTrue(answer.getString("message"), answer.getBoolean("success"));
        String processId = answer.getString("processid");
        // The id must end with the package id and the process definition id, joined by
        // underscores.
        assertTrue(processId, processId.endsWith("_ie_zamowienia_zamowienia"));
        // Reads the activities table directly to confirm that the answered activity is
        // skladanie_zamowienia and belongs to the new process.
        try (Connection connection = TestApplication.db()) {
            PreparedStatement statement = connection.prepareStatement(
                    "SELECT activitydefinitionid, processid FROM activities WHERE id = ?");
            statement.setString(1, answer.getString("activityid"));
            try (ResultSet result = statement.executeQuery()) {
                assertTrue(result.next());
                assertEquals("skladanie_zamowienia", result.getString(1));
                assertEquals(processId, result.getString(2));
            }
        }
        Map<String, Object> created = SharkClientFunctions.getProcessContextMap(processId);
        assertEquals("admin", created.get("Initiator"));
        assertEquals("jan", created.get("zamawiajacy"));
        assertEquals("anna", created.get("skladajacy_zamowienie"));
    }
}
