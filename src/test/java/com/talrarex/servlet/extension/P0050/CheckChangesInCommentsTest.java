/*
 * Checks the CheckChangesInComments endpoint over HTTP against two processes seeded straight into
 * the database. The class setup writes one activity per process and a set of comment timestamps,
 * and each test posts the process id as param1, the activity id as param and the output name as
 * dest. It then looks in the returned XML for TRUE or FALSE. The tests rely on the rows the setup
 * writes, so the setup must run first.
 */
package com.talrarex.servlet.extension.P0050;

import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import com.talrarex.test.P0050Data;
import com.talrarex.test.TestApplication;

/** C4: CheckChangesInComments over HTTP: TRUE when the newest comment of the process follows the activation. */
public class CheckChangesInCommentsTest {

    @BeforeClass
    public static void data() throws Exception {
        TestApplication.start();
        try (Connection c = TestApplication.db(); Statement s = c.createStatement()) {
            // Every ccc_ row is removed before inserting, so a rerun on the same database starts
            // from exactly the rows below and nothing left over from an earlier run.
            s.executeUpdate("DELETE FROM activities WHERE id LIKE 'ccc_%'");
            s.executeUpdate("DELETE FROM pm_activitycomments WHERE processid LIKE 'ccc_%'");
            // Both activities are activated at 2000. The newest comment of ccc_p1 is at 3000,
            // after that point, while the newest of ccc_p2 is at 1500, before it.
            s.executeUpdate("INSERT INTO activities (id, activitydefinitionid, processid, activated) VALUES "
                    + "('ccc_a1', 'a', 'ccc_p1', 2000), ('ccc_a2', 'a', 'ccc_p2', 2000)");
            // p1: the newest comment after the activation; p2: all comments before it
            s.executeUpdate("INSERT INTO pm_activitycomments (processid, timestamp) VALUES "
                    + "('ccc_p1', 1000), ('ccc_p1', 3000), ('ccc_p2', 500), ('ccc_p2', 1500)");
        }
    }

    private static String post(String body) throws Exception {
        return P0050Data.post("/CheckChangesInComments", body);
    }

    @Test
    public void commentAfterActivationIsAChange() throws Exception {
        // The dest value is expected back as the name paired with the TRUE value.
        String answer = post("param1=ccc_p1&param=ccc_a1&dest=changed");
        assertTrue(answer, answer.contains("<name>changed</name><value>TRUE</value>"));
    }

    @Test
    public void commentsBeforeActivationOrNoneAreNoChange() throws Exception {
        String answer = post("param1=ccc_p2&param=ccc_a2&dest=changed");
        assertTrue(answer, answer.contains("<value>FALSE</value>"));
        // ccc_none has no comment rows at all, and the answer is still expected to be FALSE.
        answer = post("param1=ccc_none&param=ccc_a2&dest=changed");
        assertTrue(answer, answer.contains("<value>FALSE</value>"));
    }
}
