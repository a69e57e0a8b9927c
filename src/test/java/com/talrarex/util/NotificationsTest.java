/*
 * Tests Notifications.processDeadline against engine and notification rows written directly with
 * SQL. Helpers build a process definition, users, an open activity past its deadline, assignments,
 * process variables and a notification definition with recipients. Each test uses a random key, so
 * its rows and mail subject are its own. The first test sends the buffered mail to a GreenMail
 * server on the application's SMTP port and checks that it goes out only once. The second reads
 * the buffer through mailsWithSubject to check a process-variable condition.
 */
package com.talrarex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.mail.Address;
import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.talrarex.email.MailClientBuffered;
import com.talrarex.email.MailClientBufferedSender;
import com.talrarex.email.internal.MailData;
import com.talrarex.test.TestApplication;
import com.talrarex.test.TestMail;

/** S4: the notification timer's processDeadline mails the recipients of overdue activities once. */
public class NotificationsTest {

    private static final long DAY = 24 * 60 * 60 * 1000L;

    private static int smtpPort;
    private static File template;

    @BeforeClass
    public static void startApplication() throws Exception {
        // The SMTP port comes from TestMail, so GreenMail can later listen where the application
        // sends.
        smtpPort = TestMail.startApplication();
        template = File.createTempFile("notification", ".txt");
        template.deleteOnExit();
        // The placeholders are filled per activity; the first test checks the text only up to the
        // deadline, whose format is not fixed here.
        Files.write(template.toPath(),
                "Task ${activityName} of ${processId} is overdue since ${deadline}.".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void overdueActivityMailsItsRecipientsOnce() throws Exception {
        String key = UUID.randomUUID().toString().substring(0, 8);
        try (Connection db = TestApplication.db()) {
            long definition = processDefinition(db, "pd_" + key);
            user(db, "anna_" + key);
            user(db, "bob_" + key);
            user(db, "carl_" + key);
            long activity = overdueActivity(db, definition, "proc_" + key, "act_" + key);
            // Bob and carl are assignees, so allparticipants yields them, while anna is mailed
            // only as a named user.
            assign(db, activity, "act_" + key, "bob_" + key);
            assign(db, activity, "act_" + key, "carl_" + key);
            long notification = notification(db, "S4 overdue " + key, null, null, null, "pd_" + key);
            recipient(db, notification, "user", "anna_" + key, null);
            recipient(db, notification, "allparticipants", null, null);
            // The exclusion removes carl even though allparticipants includes him, which leaves
            // anna and bob.
            recipient(db, notification, "user", "carl_" + key, "true");
        }

        // The server is stopped in finally, so the port is free again even when an assertion
        // fails.
        GreenMail greenMail = TestMail.startSmtpServer(smtpPort);
        try {
            new Notifications().processDeadline();
            // processDeadline only puts the mail into the buffer; tryToSendMail passes the
            // buffered mail on to the SMTP server.
            new MailClientBufferedSender().tryToSendMail();

            // GreenMail keeps one received message per recipient, so a single mail to anna and bob
            // shows up as two messages.
            assertTrue(greenMail.waitForIncomingEmail(5000, 2));
            // one mail to anna and the assignees less the excluded carl, delivered to each of them
            int delivered = 0;
            for (MimeMessage message : greenMail.getReceivedMessages()) {
                if (!("S4 overdue " + key).equals(message.getSubject())) {
                    continue;
                }
                delivered++;
                // The activity is named "Task act_<key>", so the template's "Task ${activityName}"
                // renders as "Task Task act_<key>".
                assertTrue(message.getContent().toString().startsWith("Task Task act_" + key + " of proc_" + key + " is overdue since "));
                Set<String> recipients = new HashSet<String>();
                for (Address address : message.getAllRecipients()) {
                    recipients.add(address.toString());
                }
                assertEquals(new HashSet<String>(Arrays.asList("anna_" + key + "@localhost", "bob_" + key + "@localhost")),
                        recipients);
            }
            // Messages with other subjects are skipped by the loop, so the count covers only this
            // test's mail.
            assertEquals(2, delivered);

            // the next run of the timer does not mail the activity again
            new Notifications().processDeadline();
            // An empty result means the second run buffered no new mail for the activity, even
            // though its deadline is still past.
            assertTrue(mailsWithSubject("S4 overdue " + key).isEmpty());
        } finally {
            greenMail.stop();
        }
    }

    @Test
    public void onlyActivitiesWhoseProcessMeetsTheConditionAreMailed() throws Exception {
        String key = UUID.randomUUID().toString().substring(0, 8);
        try (Connection db = TestApplication.db()) {
            long definition = processDefinition(db, "pd_" + key);
            user(db, "anna_" + key);
            long matching = overdueActivity(db, definition, "procA_" + key, "actA_" + key);
            long other = overdueActivity(db, definition, "procB_" + key, "actB_" + key);
            processVariable(db, matching, "amount", "1500");
            processVariable(db, other, "amount", "900");
            // The condition amount > 1000 holds for procA (1500) and fails for procB (900), so
            // exactly one mail is expected.
            long notification = notification(db, "S4 condition " + key, ">", "amount", "1000", "pd_" + key);
            recipient(db, notification, "user", "anna_" + key, null);
        }

        new Notifications().processDeadline();

        List<MailData> mails = mailsWithSubject("S4 condition " + key);
        assertEquals(1, mails.size());
        // The template writes ${processId} into the content, which shows that the one mail belongs
        // to procA.
        assertTrue(mails.get(0).getContent().contains("procA_" + key));
    }

    /**
     * Takes the buffered mails, keeps those with the subject and passes every other mail back
     * through sendMessage, so mails of other tests stay buffered.
     */
    private static List<MailData> mailsWithSubject(String subject) {
        List<MailData> found = new ArrayList<MailData>();
        for (MailData mail : MailClientBuffered.getMailsFromList()) {
            if (subject.equals(mail.getSubject())) {
                found.add(mail);
            } else {
                MailClientBuffered.sendMessage(mail);
            }
        }
        return found;
    }

    private static long insert(Connection db, String sql, Object... values) throws Exception {
        // Unlike TestOrganisation.insert, this always asks for oid, so it serves only tables with
        // an oid column; the pm_ rows use their own statements, which return id or nothing.
        PreparedStatement ps = db.prepareStatement(sql + " RETURNING oid");
        for (int i = 0; i < values.length; i++) {
            ps.setObject(i + 1, values[i]);
        }
        ResultSet rs = ps.executeQuery();
        rs.next();
        return rs.getLong(1);
    }

    private static long processDefinition(Connection db, String processDefId) throws Exception {
        return insert(db, "INSERT INTO processdefinitions (name, packageid, processdefinitionid) VALUES (?, ?, ?)",
                processDefId, "pkg", processDefId);
    }

    private static void user(Connection db, String userId) throws Exception {
        // Only userid and email are set, and the address is userid@localhost, which the assertions
        // compare with.
        insert(db, "INSERT INTO usertable (userid, email) VALUES (?, ?)", userId, userId + "@localhost");
    }

    /** An open activity "task" whose deadline passed 60 days ago; returns the activity's oid. */
    private static long overdueActivity(Connection db, long definition, String processId, String activityId)
            throws Exception {
        // The process and activity start 70 days back and the deadline row's time limit lies 60
        // days back, so the deadline has long passed while the activity is still open.
        long started = System.currentTimeMillis() - 70 * DAY;
        long process = insert(db, "INSERT INTO processes (id, processdefinition, state, name, started) VALUES (?, ?, 1000001, ?, ?)",
                processId, definition, "Process " + processId, started);
        long activity = insert(db, "INSERT INTO activities (id, activitydefinitionid, process, processid, state, name, activated) "
                + "VALUES (?, 'task', ?, ?, 1000001, ?, ?)", activityId, process, processId, "Task " + activityId, started);
        insert(db, "INSERT INTO deadlines (process, activity, timelimit) VALUES (?, ?, ?)", process, activity,
                System.currentTimeMillis() - 60 * DAY);
        return activity;
    }

    private static void assign(Connection db, long activity, String activityId, String userId) throws Exception {
        insert(db, "INSERT INTO assignmentstable (activity, activityid, resourceid) VALUES (?, ?, ?)", activity,
                activityId, userId);
    }

    private static void processVariable(Connection db, long activity, String variableId, String value) throws Exception {
        // The INSERT ... SELECT takes the process oid from the activity row, so the variable
        // belongs to that activity's process and is stored as text.
        insert(db, "INSERT INTO processdata (process, variabledefinitionid, variablevaluevchar) "
                + "SELECT process, ?, ? FROM activities WHERE oid = ?", variableId, value, activity);
    }

    private static long notification(Connection db, String subject, String conditionType, String conditionVarName,
            String conditionVal, String processDefId) throws Exception {
        // The subject also serves as the name. The condition columns may be null, which the first
        // test uses for a notification without a condition.
        PreparedStatement ps = db.prepareStatement("INSERT INTO pm_notificationdef (name, subject, templatepath, "
                + "conditiontype, conditionvarname, conditionval) VALUES (?, ?, ?, ?, ?, ?) RETURNING id");
        ps.setString(1, subject);
        ps.setString(2, subject);
        ps.setString(3, template.getAbsolutePath());
        ps.setString(4, conditionType);
        ps.setString(5, conditionVarName);
        ps.setString(6, conditionVal);
        ResultSet rs = ps.executeQuery();
        rs.next();
        long id = rs.getLong(1);
        // Links the definition to activity definition 'task' of the given process definition, the
        // same activity definition id that overdueActivity uses.
        PreparedStatement procAct = db.prepareStatement(
                "INSERT INTO pm_notificationprocact (notificationdefid, processdefid, activitydefid) VALUES (?, ?, 'task')");
        procAct.setLong(1, id);
        procAct.setString(2, processDefId);
        procAct.executeUpdate();
        return id;
    }

    private static void recipient(Connection db, long notification, String type, String value, String excluded)
            throws Exception {
        PreparedStatement ps = db.prepareStatement("INSERT INTO pm_notificationrecipient (notificationdefid, "
                + "recipienttype, recipientval, recipientexcluded) VALUES (?, ?, ?, ?)");
        ps.setLong(1, notification);
        ps.setString(2, type);
        ps.setString(3, value);
        // excluded is "true" for an excluded recipient and null otherwise.
        ps.setString(4, excluded);
        ps.executeUpdate();
    }
}
