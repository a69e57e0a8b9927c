/*
 * Checks that a scheduled task calling P0047ZamknijZadania.acceptTask moves an open notification
 * activity on. The test starts a zamowienie process and replaces the open activity's assignments
 * with one unaccepted assignment for p3user. It then registers the task through
 * ScheduledTaskService and polls until the process's open activity ends with "_koniec" and no
 * assignment for the old activity remains. Both the category and the task row are named "P3 test",
 * and cleanUp deletes the task row after the class.
 */
package com.talrarex.util.extension.P0050.pko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.talrarex.database.scheduledTasks.ScheduledTaskCategory;
import com.talrarex.database.scheduledTasks.dao.ScheduledTaskCategoryDAO;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.test.P0050Data;
import com.talrarex.test.TestApplication;
import com.talrarex.util.scheduledTasks.ScheduledTaskService;

/** P3: the scheduler runs P0047ZamknijZadania.acceptTask, which completes the open notification tasks. */
public class P0047ZamknijZadaniaTest {

    private static File packageFile;

    @BeforeClass
    public static void start() throws Exception {
        TestApplication.start();
        packageFile = P0050Data.installPackage("p0050_test.xpdl");
    }

    @AfterClass
    public static void cleanUp() throws Exception {
        packageFile.delete();
        try (Connection c = TestApplication.db(); Statement s = c.createStatement()) {
            s.executeUpdate("DELETE FROM pm_scheduled_tasks WHERE name = 'P3 test'");
        }
    }

    @Test
    public void scheduledBatchCompletesTheNotificationTask() throws Exception {
        String processId = P0050Data.process("p0050_test", "zamowienie", null);
        String activityId = P0050Data.openActivity(processId);
        try (Connection c = TestApplication.db(); Statement s = c.createStatement()) {
            // Clearing first leaves exactly one assignment, built from the activities row: valid,
            // not accepted, and held by p3user.
            s.executeUpdate("DELETE FROM assignmentstable WHERE activityid = '" + activityId + "'");
            s.executeUpdate("INSERT INTO assignmentstable (activity, activityid, activityprocessid, resourceid, isvalid, "
                    + "isaccepted) SELECT oid, id, processid, 'p3user', true, false FROM activities WHERE id = '"
                    + activityId + "'");
        }

        ScheduledTaskCategory category = ScheduledTaskCategoryDAO.getByName("P3 test");
        // An existing category from an earlier run is reused instead of being saved again.
        if (category == null) {
            category = new ScheduledTaskCategory("P3 test");
            ScheduledTaskCategoryDAO.save(category);
        }
        Date now = new Date();
        // The task is active and starts now with a period of 3600000 ms, so only its first run
        // falls within the 15-second wait below.
        ScheduledTaskService.addScheduledTask(new ScheduledTasksTable("P3 test", "closing notification tasks", true,
                P0047ZamknijZadania.class.getName(), "acceptTask", now, now, null, 3600000L, false, category));

        // Polls every 100 ms for up to 15 seconds, then fails with "timed out".
        long end = System.currentTimeMillis() + 15000;
        while (!P0050Data.openActivity(processId).endsWith("_koniec")) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        assertEquals("0", P0050Data.value("SELECT count(*) FROM assignmentstable WHERE activityid = '" + activityId + "'"));
    }
}
