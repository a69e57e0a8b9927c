/*
 * Tests the EditNotification action over HTTP against definitions inserted straight into the
 * database for the wniosek_urlopowy process. The definition helper adds a condition, two watched
 * activities and two recipients. One of those activities, usunieta, is expected to be absent from
 * the process definition. The tests then read the rendered pages. A first request with
 * notificationDefId must come before the flag requests in the same session, since those carry no
 * id. Without a session cookie, the page is expected to be the Disconnected one.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.talrarex.test.TestApplication;

/** N1: the edit notification screen over HTTP, for a definition of the sample package's process. */
public class EditNotificationActionTest {

    @BeforeClass
    public static void startApplication() throws Exception {
        TestApplication.start();
    }

    @Test
    public void storedDefinitionShowsItsNameConditionRecipientsAndExistingActivities() throws Exception {
        // Eight characters of a random UUID keep the definition name and the recipient login apart
        // from other runs.
        String key = UUID.randomUUID().toString().substring(0, 8);
        long id = definition("N1 " + key);
        String page = get("/EditNotification.do?notificationDefId=" + id, login());

        assertTrue(page.contains("<h1>Edit notification</h1>"));
        assertTrue(page.contains("N1 " + key));
        // the condition variable's id shows as its name
        assertTrue(page.contains("Liczba dni &gt; 5"));
        // The user recipient stored with a null excluded flag shows Nie, and the group stored with
        // 'true' shows Tak.
        assertTrue(page.contains("<td>Użytkownik</td><td>anna_" + key + "</td><td>Nie</td>"));
        assertTrue(page.contains("<td>Grupa</td><td>kadry</td><td>Tak</td>"));
        assertTrue(page.contains("<td>zlozenie_wniosku</td><td>Złożenie wniosku</td>"));
        // an activity no longer in the process definition is left out
        assertFalse(page.contains("<td>usunieta</td>"));
        // akceptacja is not among the inserted rows, so this list is expected to come from the
        // process definition itself.
        assertTrue(page.contains("<li>akceptacja: Akceptacja przełożonego</li>"));
        assertTrue(page.contains("<li>Liczba dni</li>"));
    }

    @Test
    public void flagsChooseTheirViewsAndTheSessionKeepsTheDefinition() throws Exception {
        String key = UUID.randomUUID().toString().substring(0, 8);
        long id = definition("N1 flags " + key);
        // One cookie is used for every call. The first GET stores the definition in the session,
        // and the flag requests below rely on it because they send no id.
        String cookie = login();
        get("/EditNotification.do?notificationDefId=" + id, cookie);

        String recipients = get("/EditNotification.do?notificationRecipients=true", cookie);
        assertTrue(recipients.contains("<h1>Notification recipients</h1>"));
        assertTrue(recipients.contains("N1 flags " + key));
        assertTrue(recipients.contains("anna_" + key));

        // the activities flag wins when both are given
        String activities = get("/EditNotification.do?notificationActivities=true&notificationRecipients=TRUE", cookie);
        assertTrue(activities.contains("<h1>Notification activities</h1>"));
        assertTrue(activities.contains("<td>zlozenie_wniosku</td><td>Złożenie wniosku</td>"));
    }

    @Test
    public void withoutALoggedInSessionTheActionDisconnects() throws Exception {
        long id = definition("N1 no session");
        // A null cookie sends no Cookie header; the page still answers 200 but shows Disconnected.
        assertTrue(get("/EditNotification.do?notificationDefId=" + id, null).contains("<h1>Disconnected</h1>"));
    }

    private static String login() throws Exception {
        return TestApplication.login("admin", "admin");
    }

    private static String get(String path, String cookie) throws Exception {
        HttpURLConnection connection = TestApplication.open(path);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        // Every page, including the Disconnected one, is expected with status 200.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    /** A definition watching two activities of wniosek_urlopowy, one of them no longer defined, with two recipients. */
    private static long definition(String name) throws Exception {
        try (Connection db = TestApplication.db()) {
            // The condition is liczba_dni > 5, which the page renders HTML-escaped as Liczba dni
            // &gt; 5.
            PreparedStatement ps = db.prepareStatement("INSERT INTO pm_notificationdef (name, subject, templatepath, "
                    + "conditiontype, conditionvarname, conditionval) VALUES (?, 'Overdue', 'n1.txt', '>', 'liczba_dni', '5') "
                    + "RETURNING id");
            ps.setString(1, name);
            ResultSet rs = ps.executeQuery();
            rs.next();
            long id = rs.getLong(1);
            // The text after the last space becomes the login suffix: "N1 ab12cd34" gives
            // anna_ab12cd34, and "N1 no session" gives anna_session.
            String suffix = name.substring(name.lastIndexOf(' ') + 1);
            // The same id is bound twice, once for each activity row.
            execute(db, "INSERT INTO pm_notificationprocact (notificationdefid, processdefid, activitydefid) VALUES "
                    + "(?, 'wniosek_urlopowy', 'zlozenie_wniosku'), (?, 'wniosek_urlopowy', 'usunieta')", id, id);
            execute(db, "INSERT INTO pm_notificationrecipient (notificationdefid, recipienttype, recipientval, "
                    + "recipientexcluded) VALUES (?, 'user', ?, null), (?, 'group', 'kadry', 'true')", id,
                    "anna_" + suffix, id);
            return id;
        }
    }

    /**
     * Binds the values in order to the ? markers with setObject and runs the statement as an
     * update.
     */
    private static void execute(Connection db, String sql, Object... values) throws Exception {
        PreparedStatement ps = db.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            ps.setObject(i + 1, values[i]);
        }
        ps.executeUpdate();
    }
}
