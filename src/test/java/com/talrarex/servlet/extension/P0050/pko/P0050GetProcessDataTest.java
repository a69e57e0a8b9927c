/*
 * Calls P0050GetProcessData over HTTP for two cards seeded in pm_idx_ko: one from plant ZWC and
 * one from a KDC plant. A user holding the marketing_KDC role is also created. The card helper
 * passes the login only in the request body. The post helper first logs in and sends the session
 * cookie, so one test can name one user in the body while being logged in as another. Answers are
 * checked as raw XML text.
 */
package com.talrarex.servlet.extension.P0050.pko;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.Test;

import com.talrarex.test.P0050Data;
import com.talrarex.test.TestApplication;

/** C4: P0050GetProcessData over HTTP returns a card's data through its named query, refusing KDC marketing users. */
public class P0050GetProcessDataTest {

    @BeforeClass
    public static void data() throws Exception {
        TestApplication.start();
        // The ampersand in the client name is expected back as $and$ in the answer.
        P0050Data.card("pm_idx_ko", "gpd_ko1", "numer_zlecenia", "GPD/1", "klient", "Klient & Syn",
                "zaklad_produkcyjny", "ZWC", "status", "ZREALIZOWANA");
        P0050Data.card("pm_idx_ko", "gpd_ko2", "numer_zlecenia", "GPD/2", "klient", "Klient KDC",
                "zaklad_produkcyjny", "KDC Pomorzanka");
        P0050Data.userWithRole("gpdmarketingkdc", "marketing_KDC");
    }

    /**
     * Every request asks for type C with nr_kw and nr_kg empty; sProcessId and sActivityId are
     * fixed at p and a.
     */
    private static String card(String nrKo, String user) throws Exception {
        return P0050Data.post("/P0050GetProcessData", "sProcessId=p&sActivityId=a&nr_ko=" + nrKo
                + "&nr_kw=&nr_kg=&typ=C&user_login=" + user);
    }

    /** A POST in the session (cookie) that the login of the user (password x) opens. */
    private static String post(String login, String body) throws Exception {
        // Each call logs in again with password x, so each request carries a fresh session for
        // that login.
        String cookie = TestApplication.login(login, "x");
        HttpURLConnection connection = TestApplication.open("/P0050GetProcessData");
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Cookie", cookie);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The \A delimiter makes the Scanner return the whole body as one token; an empty body
            // gives no token, and "" is returned.
            return in.useDelimiter("\\A").hasNext() ? in.next() : "";
        }
    }

    @Test
    public void returnsTheCardData() throws Exception {
        String answer = card("GPD/1", "gpdother");
        assertTrue(answer, answer.contains("<name>aktualizacja_karty_c</name><value>GPD/1</value>"));
        assertTrue(answer, answer.contains("<name>klient</name><value>Klient $and$ Syn</value>"));
    }

    @Test
    public void kdcMarketingUserGetsOnlyKdcCards() throws Exception {
        // the logged-in user is checked, whatever login the request names
        String answer = post("gpdmarketingkdc", "sProcessId=p&sActivityId=a&nr_ko=GPD/1&nr_kw=&nr_kg=&typ=C&user_login=gpdother");
        // GPD/1 is a ZWC card, so the KDC marketing user is expected to get a KDC entry and no
        // klient field at all.
        assertTrue(answer, answer.contains("<name>KDC</name>"));
        assertFalse(answer, answer.contains("klient"));
        // GPD/2 has a KDC plant, so the same user gets its client data.
        answer = card("GPD/2", "gpdmarketingkdc");
        assertTrue(answer, answer.contains("<name>klient</name><value>Klient KDC</value>"));
    }
}
