/*
 * Inserts one newest status row of type 1 for a fresh activity, runs restoreProcessingTasks and
 * checks the activity's status history afterwards.
 */
package com.talrarex.database.workflow.activities;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

import com.talrarex.test.TestApplication;

/** S7: tasks left processing become erroneous. */
public class ActivityStatusManagerExtendedTest {

    @BeforeClass
    public static void startApplication() throws Exception {
        TestApplication.start();
    }

    @Test
    public void aProcessingTaskBecomesErroneous() throws Exception {
        // A nanoTime-based activity id keeps rows from other runs out of the query.
        String activity = "S7_" + System.nanoTime();
        try (Connection c = TestApplication.db()) {
            c.createStatement().executeUpdate("INSERT INTO pm_activity_status (process_id, activity_id, status_is_newest,"
                    + " status_type) VALUES ('S7_process', '" + activity + "', true, 1)");

            ActivityStatusManagerExtended.restoreProcessingTasks();

            // string_agg ordered by id lists each row as type:newest in insertion order, so
            // 1:false,2:true means the old row lost its newest flag and a newest row of type 2
            // followed it.
            ResultSet r = c.createStatement().executeQuery("SELECT string_agg(status_type || ':' || status_is_newest, ',' "
                    + "ORDER BY id) FROM pm_activity_status WHERE activity_id = '" + activity + "'");
            r.next();
            assertEquals("1:false,2:true", r.getString(1));
        }
    }
}
