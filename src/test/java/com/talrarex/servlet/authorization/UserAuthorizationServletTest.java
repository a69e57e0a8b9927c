/*
 * Starts the application and an in-memory LDAP directory on port 10389 holding one person entry.
 * It logs in by posting form fields to /UserAuthorizationServlet and checks the status code,
 * SessionManager.isLoggedIn and the session cookies. System users come from rows the class setup
 * puts in usertable. The domain user is stored there as example/jan with an empty password and is
 * checked against the directory. SINGLE_SESSION is removed in setup and set only inside the last
 * test.
 */
package com.talrarex.servlet.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.talrarex.test.TestApplication;
import com.talrarex.util.SessionManager;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/** U1: login over HTTP through the login servlet, for system users and LDAP domain users. */
public class UserAuthorizationServletTest {

    private static InMemoryDirectoryServer directory;

    @BeforeClass
    public static void startApplicationAndDirectory() throws Exception {
        TestApplication.start();
        try (Connection connection = TestApplication.db(); Statement statement = connection.createStatement()) {
            // Rows an earlier run left are deleted before the same users are inserted again.
            statement.executeUpdate("DELETE FROM usertable WHERE userid LIKE 'login%' OR userid LIKE 'example/%'");
            statement.executeUpdate("DELETE FROM pm_systemparameters WHERE name = 'SINGLE_SESSION'");
            statement.executeUpdate("INSERT INTO usertable (userid, passwd, active) VALUES "
                    + "('loginuser', 'secret', true), ('logininactive', 'secret', false), ('example/jan', '', true)");
        }
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 10389));
        directory = new InMemoryDirectoryServer(config);
        // Entries are added parent first, since the directory will not take an entry whose parent
        // is absent.
        directory.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
        directory.add("dn: ou=people,dc=example,dc=com", "objectClass: top", "objectClass: organizationalUnit",
                "ou: people");
        directory.add("dn: uid=jan,ou=people,dc=example,dc=com", "objectClass: top", "objectClass: person",
                "objectClass: inetOrgPerson", "uid: jan", "cn: Jan", "sn: Kowalski", "userPassword: ldapsecret");
        directory.startListening();
    }

    @AfterClass
    public static void stopDirectory() {
        directory.shutDown(true);
    }

    private static HttpURLConnection login(String username, String password, String domain) throws Exception {
        return login(username, password, domain, null);
    }

    /**
     * The domain field is appended only when given and is not URL-encoded, unlike username and
     * password.
     */
    private static HttpURLConnection login(String username, String password, String domain, String cookie)
            throws Exception {
        HttpURLConnection connection = TestApplication.open("/UserAuthorizationServlet");
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        String body = "username=" + URLEncoder.encode(username, "UTF-8") + "&password="
                + URLEncoder.encode(password, "UTF-8") + (domain == null ? "" : "&domain=" + domain);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Asking for the response code sends the request, so callers can read status and headers
        // from the returned connection.
        connection.getResponseCode();
        return connection;
    }

    private static String sessionCookie(HttpURLConnection connection) {
        // Keeps only name=value from Set-Cookie and drops the attributes; a response without that
        // header makes split throw NullPointerException.
        return connection.getHeaderField("Set-Cookie").split(";")[0];
    }

    @Test
    public void systemUserLogsInAndTheSessionKnowsTheUser() throws Exception {
        HttpURLConnection connection = login("loginuser", "secret", null);
        assertEquals(200, connection.getResponseCode());
        assertTrue(SessionManager.isLoggedIn("loginuser"));
    }

    @Test
    public void wrongPasswordUnknownAndInactiveUsersAreRefused() throws Exception {
        assertEquals(401, login("loginuser", "wrong", null).getResponseCode());
        assertEquals(401, login("loginnobody", "secret", null).getResponseCode());
        assertEquals(401, login("logininactive", "secret", null).getResponseCode());
        assertFalse(SessionManager.isLoggedIn("logininactive"));
    }

    @Test
    public void ldapUserLogsInThroughTheDomain() throws Exception {
        // The domain user is refused with a wrong directory password and accepted with the
        // directory's one, and the session then knows it as example/jan.
        assertEquals(401, login("jan", "wrong", "example").getResponseCode());
        assertEquals(200, login("jan", "ldapsecret", "example").getResponseCode());
        assertTrue(SessionManager.isLoggedIn("example/jan"));
    }

    @Test
    public void singleSessionEndsTheOlderSession() throws Exception {
        // SINGLE_SESSION is switched on only for this test and deleted in the finally.
        try (Connection connection = TestApplication.db(); PreparedStatement statement = connection
                .prepareStatement("INSERT INTO pm_systemparameters (name, value) VALUES ('SINGLE_SESSION', 'true')")) {
            statement.executeUpdate();
        }
        try {
            String first = sessionCookie(login("loginuser", "secret", null));
            String second = sessionCookie(login("loginuser", "secret", null));
            // the older session is gone, so a request with its cookie gets a new session; the newer one stays
            assertTrue(login("loginuser", "wrong", null, first).getHeaderField("Set-Cookie") != null);
            // No Set-Cookie for the newer cookie shows its session still exists.
            assertEquals(null, login("loginuser", "wrong", null, second).getHeaderField("Set-Cookie"));
        } finally {
            try (Connection connection = TestApplication.db(); Statement statement = connection.createStatement()) {
                statement.executeUpdate("DELETE FROM pm_systemparameters WHERE name = 'SINGLE_SESSION'");
            }
        }
    }
}
