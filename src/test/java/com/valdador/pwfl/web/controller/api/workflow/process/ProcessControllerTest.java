/*
 * Tests the process REST API through real HTTP requests, using session cookies obtained by logging
 * in. Setup first deletes any p1 users, rights and position left from an earlier run. It then
 * creates three users with password secret: p1creator holds the pracownik role of wnioski_urlopowe
 * through a position, p1auditor holds the history right for wniosek_urlopowy, and p1other holds
 * only a right for another process. request builds a connection, read requires status 200 and
 * decodes JSON with Jackson, and create starts a wniosek_urlopowy process and returns its id.
 */
package com.valdador.pwfl.web.controller.api.workflow.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.test.TestApplication;

/** P1: the process API over HTTP with logged-in users (the sample package wnioski_urlopowe). */
public class ProcessControllerTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    @BeforeClass
    public static void startApplication() throws Exception {
        TestApplication.start();
        // Rows that refer to the p1 worker position are deleted before the position itself, and
        // old users and rights are cleared before fresh ones are inserted.
        try (Connection connection = TestApplication.db(); Statement statement = connection.createStatement()) {
            statement.executeUpdate("DELETE FROM pm_position_roles WHERE position_id IN "
                    + "(SELECT id FROM pm_positions WHERE name = 'p1 worker')");
            statement.executeUpdate("DELETE FROM pm_positions WHERE name = 'p1 worker'");
            statement.executeUpdate("DELETE FROM usertable WHERE userid LIKE 'p1%'");
            statement.executeUpdate("DELETE FROM pm_rights WHERE holder LIKE 'p1%'");
            statement.executeUpdate("INSERT INTO usertable (userid, passwd, active) VALUES "
                    + "('p1creator', 'secret', true), ('p1auditor', 'secret', true), ('p1other', 'secret', true)");
            // The two rights differ in process and in letter case; the second test expects only
            // p1auditor to reach the history.
            statement.executeUpdate("INSERT INTO pm_rights (holder, right_name, level) VALUES "
                    + "('p1auditor', 'System.Workflow.Processes.History.wniosek_urlopowy', 0), "
                    + "('p1other', 'system.workflow.processes.history.other_process', 0)");
            // p1creator holds the role of the first activity: it may start the process and gets the activity
            statement.executeUpdate("INSERT INTO pm_roles (roleid, packageid) SELECT 'pracownik', 'wnioski_urlopowe' "
                    + "WHERE NOT EXISTS (SELECT 1 FROM pm_roles WHERE roleid = 'pracownik' AND packageid = 'wnioski_urlopowe')");
            // The position is tied to p1creator through its usertable oid, and the role is then
            // linked to the position.
            statement.executeUpdate("INSERT INTO pm_positions (name, user_id) SELECT 'p1 worker', oid FROM usertable "
                    + "WHERE userid = 'p1creator'");
            statement.executeUpdate("INSERT INTO pm_position_roles SELECT p.id, r.id FROM pm_positions p, pm_roles r "
                    + "WHERE p.name = 'p1 worker' AND r.roleid = 'pracownik' AND r.packageid = 'wnioski_urlopowe'");
        }
    }

    private static String login(String username) throws Exception {
        return TestApplication.login(username, "secret");
    }

    /**
     * A null cookie sends no Cookie header, which the tests use for an anonymous request. A body
     * makes the request send JSON, and writing it happens before any response is read.
     */
    private static HttpURLConnection request(String cookie, String method, String path, String body) throws Exception {
        HttpURLConnection connection = TestApplication.open(path);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection;
    }

    /**
     * Fails the test on any status other than 200, then decodes the body into the given type.
     */
    private static <T> T read(HttpURLConnection connection, Class<T> type) throws Exception {
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return JSON.readValue(in, type);
        }
    }

    private static String create(String cookie) throws Exception {
        // liczba_dni is sent as the String "5"; the first test expects the context to return it as
        // the number 5.
        Map<?, ?> result = read(request(cookie, "POST", "/processes/create", "{\"processDefId\":\"wniosek_urlopowy\","
                + "\"creator\":\"p1other\",\"variables\":{\"uwagi\":\"urlop\",\"liczba_dni\":\"5\"}}"), Map.class);
        return (String) result.get("processId");
    }

    @Test
    public void theCreatorStartsAProcessAndReadsItsVariablesAndHistory() throws Exception {
        String cookie = login("p1creator");
        String processId = create(cookie);

        Map<?, ?> context = read(request(cookie, "GET", "/processes/context?processId=" + processId, null), Map.class);
        assertEquals("urlop", context.get("uwagi"));
        assertEquals(5, context.get("liczba_dni"));
        assertTrue(context.containsKey("wnioskodawca"));

        List<?> history = read(request(cookie, "GET", "/processes/" + processId + "/history", null), List.class);
        assertEquals(1, history.size());
        Map<?, ?> first = (Map<?, ?>) history.get(0);
        assertEquals("zlozenie_wniosku", first.get("activityDefinitionId"));
        // The new process has exactly one activity in its history, zlozenie_wniosku, still
        // open.not_running.not_started.
        assertEquals("open.not_running.not_started", first.get("state"));

        List<?> types = read(request(cookie, "GET", "/processes/types", null), List.class);
        // Matched against the list's toString, in which each decoded JSON object appears as
        // key=value pairs.
        assertTrue(types.toString().contains("processDefinitionId=wniosek_urlopowy"));
    }

    @Test
    public void onlyAssignedUsersAndHoldersOfTheHistoryRightMayReadAProcess() throws Exception {
        String processId = create(login("p1creator"));

        String other = login("p1other");
        List<?> types = read(request(other, "GET", "/processes/types", null), List.class);
        assertFalse("only holders of the first activity's role start it",
                types.toString().contains("processDefinitionId=wniosek_urlopowy"));
        // p1other is neither assigned nor a holder of the history right, so it gets 401 for both
        // the context and the history, as does a request without a session.
        assertEquals(401, request(other, "GET", "/processes/context?processId=" + processId, null).getResponseCode());
        assertEquals(401, request(other, "GET", "/processes/" + processId + "/history", null).getResponseCode());
        assertEquals(401, request(null, "GET", "/processes/" + processId + "/history", null).getResponseCode());

        String auditor = login("p1auditor");
        assertEquals(200, request(auditor, "GET", "/processes/" + processId + "/history", null).getResponseCode());
        // Even a holder of the history right gets 401 for a process id that does not exist.
        assertEquals(401, request(auditor, "GET", "/processes/context?processId=unknown", null).getResponseCode());
    }
}
