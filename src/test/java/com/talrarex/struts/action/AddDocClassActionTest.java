/*
 * Tests the AddDocClass Struts action over HTTP as a logged-in administrator. The class setup logs
 * in once and keeps the session cookie that every later post sends. It also inserts a fresh
 * pm_directories row whose id the form submits as the directory. One test checks the success page
 * and the stored columns. The other checks the messages for an empty name, an empty directory and
 * a repeated name, and that the repeat adds no second row.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.talrarex.test.TestApplication;

/** A1: a logged-in administrator adds a document class on the AddDocClass screen. */
public class AddDocClassActionTest {

    /**
     * Holds only the name=value part of the login's Set-Cookie header, and stays null until the
     * login returns.
     */
    private static String session;
    private static long directoryId;

    @BeforeClass
    public static void logIn() throws Exception {
        TestApplication.start();
        // session is still null here, so the login request goes out without a Cookie header.
        HttpURLConnection login = post("/UserAuthorizationServlet", "username=admin&password=admin");
        assertEquals(200, login.getResponseCode());
        // The attributes after the first semicolon are dropped, leaving the form a Cookie request
        // header takes.
        session = login.getHeaderField("Set-Cookie").split(";")[0];
        try (Connection c = TestApplication.db(); Statement s = c.createStatement();
                ResultSet r = s.executeQuery("INSERT INTO pm_directories (name, path) VALUES ('A1', 'target/a1') RETURNING id")) {
            r.next();
            directoryId = r.getLong(1);
        }
    }

    private static HttpURLConnection post(String path, String body) throws Exception {
        HttpURLConnection connection = TestApplication.open(path);
        if (session != null) {
            connection.setRequestProperty("Cookie", session);
        }
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    private static String addDocClass(String name, String directory) throws Exception {
        // The name is URL-encoded because it holds a space, while the directory is sent as given:
        // a numeric id or empty.
        HttpURLConnection connection = post("/AddDocClass.do", "docclassName=" + URLEncoder.encode(name, "UTF-8")
                + "&directoryName=" + directory + "&docclassDescr=Faktury&expireDocumentType=dayCnt"
                + "&docclassExpiretion=30&docclassEncoding=false&docclassComperssing=false&docclassIndexing=true");
        assertEquals(200, connection.getResponseCode());
        return IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8);
    }

    @Test
    public void classIsAddedAndListed() throws Exception {
        // nanoTime keeps the name new on each run, since a repeated name gets the duplicate-name
        // message instead of being added.
        String name = "A1 " + System.nanoTime();
        String page = addDocClass(name, String.valueOf(directoryId));
        assertTrue(page, page.contains("Klasa dokumentów została pomyślnie dodana."));
        assertTrue(page, page.contains(name));
        try (Connection c = TestApplication.db(); PreparedStatement s = c.prepareStatement(
                "SELECT directory_id, expiration, expiration_type, indexing FROM pm_docclass WHERE name = ?")) {
            s.setString(1, name);
            ResultSet r = s.executeQuery();
            assertTrue(r.next());
            assertEquals(directoryId, r.getLong(1));
            // The three columns are joined into one string so they can be compared in a single
            // assertion.
            assertEquals("30 dayCnt true", r.getString(2) + " " + r.getString(3) + " " + r.getBoolean(4));
        }
    }

    @Test
    public void missingNameMissingDirectoryAndDuplicateNameGiveTheirMessages() throws Exception {
        String name = "A1 " + System.nanoTime();
        // An empty name is expected to produce the missing-name message.
        assertTrue(addDocClass("", String.valueOf(directoryId)).contains("Proszę podać nazwę dla klasy dokumentów."));
        // An empty directory is expected to produce the missing-directory message.
        assertTrue(addDocClass(name, "").contains("Proszę wybrać katalog dla klasy dokumentów."));
        // The first add with this name succeeds, so the next one is a duplicate.
        addDocClass(name, String.valueOf(directoryId));
        String page = addDocClass(name, String.valueOf(directoryId));
        assertTrue(page, page.contains("Klasa dokumentów o podanej nazwie już istnieje."));
        try (Connection c = TestApplication.db(); PreparedStatement s = c.prepareStatement(
                "SELECT count(*) FROM pm_docclass WHERE name = ?")) {
            s.setString(1, name);
            ResultSet r = s.executeQuery();
            r.next();
            // Exactly one row with the name proves the duplicate was not stored.
            assertEquals(1, r.getInt(1));
        }
    }
}
