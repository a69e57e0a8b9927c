/*
 * Drives one process with two parallel tasks through both completions and checks the process
 * context after each. Class setup starts the application and installs the package once, and class
 * teardown deletes that package file. The test creates a process whose buffer already lists both
 * executors as unmerged. It finds each task with opened, completes it through P0050Data.complete,
 * and then reads the context back from the process service. The assertions depend on the first
 * task being completed before the second.
 */
package com.valdador.client.automatictask.paralleltask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.talrarex.test.P0050Data;
import com.talrarex.test.TestApplication;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

/** P2: the engine runs Merge after each of two parallel tasks; the second run joins their work and sets summary. */
public class MergeTest {

    /**
     * Set once in start before any test runs, and deleted in removePackage after all tests.
     */
    private static File packageFile;

    @BeforeClass
    public static void start() throws Exception {
        TestApplication.start();
        packageFile = P0050Data.installPackage("merge_test.xpdl");
    }

    @AfterClass
    public static void removePackage() {
        packageFile.delete();
    }

    /**
     * Reads the arguments as name, value, name, value; an odd count throws
     * ArrayIndexOutOfBoundsException on the last name, and a repeated name keeps its later value.
     * For example, vars("executor", "anna", "uwagi", "tak") gives a map of two entries.
     */
    private static Map<String, Object> vars(String... namesAndValues) {
        Map<String, Object> vars = new HashMap<String, Object>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            vars.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return vars;
    }

    @Test
    public void mergesTwoExecutorsThenSetsSummary() throws Exception {
        // Both executors start with merged false and a null uwagi, so the check after the first
        // completion can only pass if one of them was switched to true.
        String buffer = "{\"executors\":[{\"userId\":\"anna\",\"merged\":false,\"variables\":{\"uwagi\":null}},"
                + "{\"userId\":\"piotr\",\"merged\":false,\"variables\":{\"uwagi\":null}}]}";
        ProcessBuilderDefinition definition = new ProcessBuilderDefinition("uzgodnienie", "admin", "admin", "merge_test");
        definition.setVariables(vars("osoby", "anna;piotr", "buffer", buffer));
        String processId = ServiceFactory.getProcessService().createProcess(definition);

        P0050Data.complete(processId, opened(processId, "opinia_1"), vars("executor", "anna", "uwagi", "tak"));
        Map<String, Object> context = ServiceFactory.getProcessService().getProcessContext(processId);
        // After one of the two completions, action is expected to be empty. The buffer must
        // contain a merged true entry, and it is passed as the assertion message so a failure
        // prints it.
        assertEquals("", context.get("action"));
        assertTrue((String) context.get("buffer"), ((String) context.get("buffer")).contains("\"merged\":true"));

        P0050Data.complete(processId, opened(processId, "opinia_2"), vars("executor", "piotr", "uwagi", "nie"));
        context = ServiceFactory.getProcessService().getProcessContext(processId);
        // After the second completion the two uwagi values are joined with ';' in completion
        // order, "tak" then "nie" giving "tak;nie", and buffer and executor are expected to be
        // reset to empty strings.
        assertEquals("summary", context.get("action"));
        assertEquals("tak;nie", context.get("uwagi"));
        assertEquals("", context.get("buffer"));
        assertEquals("", context.get("executor"));
    }

    private static String opened(String processId, String activityDefId) {
        for (com.valdador.pwfl.workflow.activity.Activity activity : com.valdador.pwfl.util.FinderFactory
                .getActivityFinder().findOpenedActivities(processId)) {
            // Instance ids are matched on the suffix "_" plus the definition id, such as an id
            // ending in "_opinia_1"; the first match in the finder's order is returned.
            if (activity.getActivityId().endsWith("_" + activityDefId)) {
                return activity.getActivityId();
            }
        }
        // Reached only when no opened activity of the process ends with that suffix.
        throw new IllegalStateException(activityDefId + " is not open");
    }
}
