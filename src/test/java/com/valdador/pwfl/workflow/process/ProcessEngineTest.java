package com.valdador.pwfl.workflow.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.talrarex.CUF.util.extension.SharkClientFunctions;
import com.talrarex.test.TestApplication;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

/**
 * The engine stand-in through ProcessService and SharkFunctions, with the test package engine_test: a route, a tool
 * activity (DoubleItTool), then manual activities along plain transitions.
 */
public class ProcessEngineTest {

    private static File xpdl;

    @BeforeClass
    public static void startApplication() throws Exception {
        TestApplication.start();
        try (Connection c = TestApplication.db(); java.sql.Statement s = c.createStatement()) {
            // the role worker has no members: its activities go to the default user admin
            s.executeUpdate("DELETE FROM pm_systemparameters WHERE name = 'EMPTY_TASK_USER_NAME'");
        }
        xpdl = new File(XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH, "engine_test.xpdl");
        Files.copy(Paths.get("src/test/resources/xpdl/engine_test.xpdl"), xpdl.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    @AfterClass
    public static void removePackage() {
        xpdl.delete();
    }

    private static String create(String password, Map<String, Object> variables) {
        ProcessBuilderDefinition definition = new ProcessBuilderDefinition("engine_flow", "admin", password, "engine_test");
        definition.setVariables(variables);
        return ServiceFactory.getProcessService().createProcess(definition);
    }

    private static List<String> column(String sql, String processId) throws Exception {
        List<String> values = new ArrayList<String>();
        try (Connection c = TestApplication.db(); PreparedStatement s = c.prepareStatement(sql)) {
            s.setString(1, processId);
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) {
                    values.add(r.getString(1));
                }
            }
        }
        return values;
    }

    private static List<String> openActivities(String processId) throws Exception {
        return column("SELECT id FROM activities WHERE processid = ? AND state IN (1000001, 1000003) ORDER BY oid",
                processId);
    }

    private static void complete(String processId, String activityId, Map<String, Object> result) throws Exception {
        SharkTransaction st = Shark.getInstance().createTransaction();
        try {
            SharkClientFunctions.setActivityContextMap(st, processId, activityId, result);
            SharkFunctions.getWfActivity(st, processId, activityId).complete(st);
            st.commit();
        } finally {
            SharkFunctions.ClearSharkTransaction(st);
        }
    }

    @Test
    public void theToolRunsAndPlainTransitionsLeadToTheEnd() throws Exception {
        String processId = create("admin", new HashMap<String, Object>(Collections.singletonMap("number", "4")));

        Map<String, Object> context = ServiceFactory.getProcessService().getProcessContext(processId);
        assertEquals(4L, context.get("number"));
        assertEquals("the OUT parameter is written back", 8L, context.get("result"));
        assertEquals("doubled in " + processId, context.get("note"));
        assertEquals(Collections.singletonList("closed.completed"), column("SELECT s.keyvalue FROM activities a "
                + "JOIN activitystates s ON s.oid = a.state WHERE a.processid = ? AND a.activitydefinitionid = 'double'",
                processId));
        List<String> open = openActivities(processId);
        assertEquals(1, open.size());
        assertTrue(open.get(0).endsWith("_check"));
        assertEquals(Collections.singletonList("admin"),
                column("SELECT resourceid FROM assignmentstable WHERE activityprocessid = ?", processId));

        complete(processId, open.get(0), Collections.<String, Object>singletonMap("decision", "never"));
        assertEquals("never", ServiceFactory.getProcessService().getProcessContext(processId).get("decision"));
        open = openActivities(processId);
        assertEquals("only the unconditioned transition is followed", 1, open.size());
        assertTrue(open.get(0).endsWith("_finish"));
        assertEquals(Collections.singletonList("admin"),
                column("SELECT theresource FROM activities WHERE processid = ? AND activitydefinitionid = 'check'",
                        processId));

        complete(processId, open.get(0), Collections.<String, Object>emptyMap());
        assertEquals(Collections.singletonList("closed.completed"), column("SELECT s.keyvalue FROM processes p "
                + "JOIN processstates s ON s.oid = p.state WHERE p.id = ?", processId));
        assertTrue(column("SELECT resourceid FROM assignmentstable WHERE activityprocessid = ?", processId).isEmpty());
    }

    @Test
    public void aWrongCreatorPasswordCreatesNothing() throws Exception {
        List<String> before = column("SELECT id FROM processes WHERE pdefname LIKE ? ", "engine_test#%");
        try {
            create("wrong", null);
            fail("created with a wrong password");
        } catch (IllegalStateException expected) {
            // the engine refuses the connection
        }
        assertEquals(before, column("SELECT id FROM processes WHERE pdefname LIKE ? ", "engine_test#%"));
    }
}
