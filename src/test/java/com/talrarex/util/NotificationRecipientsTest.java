/*
 * Checks that deadline notifications resolve recipients of type group, position and
 * participanthigherposition from organisation rows and apply a user exclusion. The test writes a
 * unit, positions, a group, an overdue activity and a notification definition straight to the
 * database, then runs Notifications.processDeadline. It reads the resulting mails from
 * MailClientBuffered instead of an SMTP server.
 */
package com.talrarex.util;

import static com.talrarex.test.TestOrganisation.group;
import static com.talrarex.test.TestOrganisation.insert;
import static com.talrarex.test.TestOrganisation.position;
import static com.talrarex.test.TestOrganisation.unit;
import static com.talrarex.test.TestOrganisation.user;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

import com.talrarex.email.MailClientBuffered;
import com.talrarex.email.internal.MailData;
import com.talrarex.test.TestApplication;
import com.talrarex.test.TestMail;

/** S4 with the organisation model: recipients of type group, position and participanthigherposition. */
public class NotificationRecipientsTest {

    /**
     * One day in milliseconds, used to date the process start and the activity limit back in time.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private static File template;

    @BeforeClass
    public static void startApplication() throws Exception {
        TestMail.startApplication();
        // The notification definition points at this template file; its rendered text is not
        // checked here.
        template = File.createTempFile("notification", ".txt");
        template.deleteOnExit();
        Files.write(template.toPath(), "Overdue: ${activityId}".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void groupPositionAndSuperiorOfThePerformerAreMailed() throws Exception {
        // Eight characters of a random UUID keep every name and the subject of this run apart from
        // rows and mails of other tests in the same database.
        String key = UUID.randomUUID().toString().substring(0, 8);
        try (Connection db = TestApplication.db()) {
            long unit = unit(db, "Unit " + key, "U" + key, null);
            // Head is made the unit's director, so as superior of the clerk who performs the
            // activity it is what participanthigherposition should yield.
            position(db, "Head " + key, user(db, "head_" + key, "H", "H", true), unit, true);
            position(db, "Clerk " + key, user(db, "clerk_" + key, "C", "C", true), unit, false);
            position(db, "Auditor " + key, user(db, "auditor_" + key, "A", "A", true), unit, false);
            group(db, "G" + key, user(db, "member_" + key, "M", "M", true), user(db, "other_" + key, "O", "O", true));
            long started = System.currentTimeMillis() - 70 * DAY;
            long definition = insert(db, "INSERT INTO processdefinitions (name, packageid, processdefinitionid) VALUES (?, 'pkg', ?)",
                    "pd_" + key, "pd_" + key);
            long process = insert(db, "INSERT INTO processes (id, processdefinition, state, started) VALUES (?, ?, 1000001, ?)",
                    "proc_" + key, definition, started);
            // The activity's resource is the clerk and its limit time lies 60 days back, which
            // makes it overdue when processDeadline runs.
            insert(db, "INSERT INTO activities (id, activitydefinitionid, process, processid, state, theresource, limittime) "
                    + "VALUES (?, 'task', ?, ?, 1000001, ?, ?)", "act_" + key, process, "proc_" + key, "clerk_" + key,
                    System.currentTimeMillis() - 60 * DAY);
            long notification = insert(db, "INSERT INTO pm_notificationdef (subject, templatepath) VALUES (?, ?)", "S4 org " + key,
                    template.getAbsolutePath());
            insert(db, "INSERT INTO pm_notificationprocact (notificationdefid, processdefid, activitydefid) VALUES (?, ?, 'task')",
                    notification, "pd_" + key);
            String recipient = "INSERT INTO pm_notificationrecipient (notificationdefid, recipienttype, recipientval, recipientexcluded) "
                    + "VALUES (?, ?, ?, ?)";
            // Expected result: the group gives member and other, other is then excluded by name,
            // the position gives auditor, and the performer's superior gives head. The clerk, as
            // performer, is not listed.
            insert(db, recipient, notification, "group", "G" + key, null);
            insert(db, recipient, notification, "user", "other_" + key, "true");
            insert(db, recipient, notification, "position", "Auditor " + key, null);
            insert(db, recipient, notification, "participanthigherposition", null, null);
        }

        new Notifications().processDeadline();

        List<String> recipients = new ArrayList<String>();
        // Mails with this subject are collected, and every other mail is passed back through
        // sendMessage so that mails of other tests stay in the buffer.
        for (MailData mail : MailClientBuffered.getMailsFromList()) {
            if (("S4 org " + key).equals(mail.getSubject())) {
                recipients.addAll(Arrays.asList(mail.getTo().toString().split(",")));
            } else {
                MailClientBuffered.sendMessage(mail);
            }
        }
        // The TreeSet removes duplicates and sorts, so the assertion holds however the addresses
        // are spread over mails.
        assertEquals(Arrays.asList("auditor_" + key + "@localhost", "head_" + key + "@localhost", "member_" + key + "@localhost"),
                new ArrayList<String>(new TreeSet<String>(recipients)));
    }
}
