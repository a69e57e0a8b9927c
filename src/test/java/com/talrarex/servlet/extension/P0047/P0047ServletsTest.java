/*
 * Posts forms to two servlets and parses their answers. The currency servlet answers XML items,
 * which item picks out by name, and the index description servlet answers JSON.
 */
package com.talrarex.servlet.extension.P0047;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.talrarex.test.TestApplication;

/** C1 and C2: the P0047 servlets over HTTP (their ERP, a SQL Server linked server, cannot be reached here). */
public class P0047ServletsTest {

    @BeforeClass
    public static void startApplication() throws Exception {
        TestApplication.start();
    }

    /** A form POST (name, value, ...) over HTTP; the answer's text (200 expected). */
    public static String post(String path, String... params) throws Exception {
        // Parameters come in name, value pairs, and only values are URL-encoded. For example (a, 1
        // 2, b, x) gives a=1+2&b=x, and an odd count throws ArrayIndexOutOfBoundsException.
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = TestApplication.open(path);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The status is asserted before the body is read, so a failing servlet shows as a status
        // mismatch.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    private static String item(String xml, String name) {
        // (?s) lets the pattern cross line breaks and the lazy group stops at the first closing
        // value tag; if the item is missing, the whole XML comes back unchanged.
        String value = xml.replaceAll("(?s).*<item><name>" + name + "</name><value>(.*?)</value></item>.*", "$1");
        return value.replace("<![CDATA[", "").replace("]]>", "");
    }

    @Test
    public void plnConvertsNetAndGrossAtRateOne() throws Exception {
        // Amounts use space grouping and a comma decimal; 1 234,5 becomes 1234.50 and 1 500,005
        // becomes 1500.01, so the gross amount is rounded up at the half.
        String xml = post("/P0047UstawKursWaluty", "param", "PLN", "param1", "2026-12-01", "param3", "1 234,5",
                "param4", "1 500,005", "dest", "kurs;netto;brutto");
        assertEquals("1.0000", item(xml, "kurs"));
        assertEquals("1234.50", item(xml, "netto"));
        assertEquals("1500.01", item(xml, "brutto"));
    }

    @Test
    public void withoutANetAmountTheGrossAmountIsOnlyCleaned() throws Exception {
        String xml = post("/P0047UstawKursWaluty", "param", "PLN", "param1", "2026-12-01", "param4", "1 500,5",
                "dest", "kurs;netto;brutto");
        assertEquals("1.0000", item(xml, "kurs"));
        // With no param3, netto is empty and brutto loses its space and comma but keeps one
        // decimal, 1500.5.
        assertEquals("", item(xml, "netto"));
        assertEquals("1500.5", item(xml, "brutto"));
    }

    @Test
    public void inciDescriptionAnswersFailureWhenTheErpIsUnreachable() throws Exception {
        JSONObject answer = new JSONObject(post("/P0047PobierzOpisIndeksuMasy", "indeks", "M100"));
        // The failure answer carries success false, a fixed message and an empty records array.
        assertFalse(answer.getBoolean("success"));
        assertEquals("Blad odczytu zestawow danych.", answer.getString("message"));
        assertTrue(answer.getJSONArray("records").isEmpty());
    }
}
