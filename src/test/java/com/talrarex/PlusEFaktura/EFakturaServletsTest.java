/*
 * Runs the template-check servlet and the EDI-to-PDF servlet over HTTP against the started
 * TestApplication and its database. Template rows are inserted straight into
 * pm_plusefaktura_templates before the requests. The check helper turns name/value pairs into a
 * query string, asserts status 200 and returns the body. The tests then search that body for the
 * expected OK or validation message key. The conversion test posts a hand-built multipart body and
 * checks the headers and the extracted PDF text.
 */
package com.talrarex.PlusEFaktura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.talrarex.test.TestApplication;

/** E11 CheckModifyTemplate and E12 ConvertInvoiceFromEdiToPdf over HTTP. */
public class EFakturaServletsTest {

    /**
     * nanoTime keeps these addresses unique across runs, so rows left from earlier runs never
     * match them.
     */
    private static final String SUPPLIER = "supplier-e11-" + System.nanoTime() + "@example.com";
    private static final String OTHER = "other-e11-" + System.nanoTime() + "@example.com";

    /**
     * Set once in start and shared by the tests, which send it back as the template being
     * modified.
     */
    private static long templateId;

    @BeforeClass
    public static void start() throws Exception {
        TestApplication.start();
        // The second template, under another sender, makes the duplicate-criteria case possible.
        templateId = insertTemplate(SUPPLIER, "", 1L);
        insertTemplate(OTHER, "", 2L);
    }

    /**
     * RETURNING id lets one executeQuery both insert and hand back the generated key. A null
     * fileId is sent through setObject.
     */
    static long insertTemplate(String email, String phrase, Long fileId) throws Exception {
        try (Connection c = TestApplication.db();
             PreparedStatement ps = c.prepareStatement("INSERT INTO pm_plusefaktura_templates (email, receivingEmail,"
                     + " phrase, phraseLocation, priority, fileId) VALUES (?, '', ?, '', 1, ?) RETURNING id")) {
            ps.setString(1, email);
            ps.setString(2, phrase);
            ps.setObject(3, fileId);
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getLong(1);
        }
    }

    /** A template row of the supplier whose file (a row of pm_files) is the XML. */
    static void insertTemplate(String email, File xml) throws Exception {
        // The file row is inserted first so that its generated id can become the template's
        // fileId. The template itself is written through a second connection.
        try (Connection c = TestApplication.db();
             PreparedStatement file = c.prepareStatement("INSERT INTO pm_files (file_name, full_path) VALUES (?, ?)"
                     + " RETURNING id")) {
            file.setString(1, xml.getName());
            file.setString(2, xml.getAbsolutePath());
            ResultSet rs = file.executeQuery();
            rs.next();
            insertTemplate(email, "", rs.getLong(1));
        }
    }

    /**
     * params alternate name and value. check("templateId", "5", "emailFrom", "a@b") requests
     * "/CheckModifyTemplate?templateId=5&emailFrom=a%40b". An odd count reads past the end of the
     * array and throws.
     */
    private static String check(String... params) throws Exception {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            // Only values are URL-encoded. Names are written as given.
            query.append(i == 0 ? "?" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = TestApplication.open("/CheckModifyTemplate" + query);
        // Validation failures also answer 200, so the tests tell the outcomes apart only by the
        // body text.
        assertEquals(200, connection.getResponseCode());
        return IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8);
    }

    @Test
    public void checkModifyTemplateAnswersOkAndEachValidationMessage() throws Exception {
        String id = String.valueOf(templateId);
        // Each line after this one breaks one rule: no template, no sender, two addresses, a
        // malformed sender or recipient, a non-numeric priority, a phrase without its location,
        // and a bad location. Each checks for its own message key.
        assertTrue(check("templateId", id, "emailFrom", SUPPLIER, "priority", "2").contains("OK"));
        assertTrue(check("emailFrom", "a@example.com").contains("Nalezy_wybrac_szablon_sposrod_listy_szablonow"));
        assertTrue(check("templateId", id).contains("Brak_adresu_nadawcy"));
        assertTrue(check("templateId", id, "emailFrom", "a@example.com;b@example.com").contains("Nalezy_podac_jeden_adres_email"));
        assertTrue(check("templateId", id, "emailFrom", "not an address@").contains("Niepoprawny_adres_email"));
        assertTrue(check("templateId", id, "emailFrom", "a@example.com", "emailTo", "x@").contains("Niepoprawny_adres_email"));
        assertTrue(check("templateId", id, "emailFrom", "a@example.com", "priority", "zero").contains("Niepoprawny_priorytet"));
        assertTrue(check("templateId", id, "emailFrom", "a@example.com", "phrase", "FV")
                .contains("Fraza_i_wystapienie_frazy_musza_byc_podane_razem"));
        assertTrue(check("templateId", id, "emailFrom", "a@example.com", "phrase", "FV", "phraseLocation", "body")
                .contains("Niepoprawne_wystapienie_frazy"));
        // A numeric id that no row has gets the unknown-template key.
        assertTrue(check("templateId", "999999999", "emailFrom", "a@example.com").contains("Wybrany_szablon_nie_istnieje"));
        // Moving the first template onto OTHER's sender collides with the row inserted for OTHER
        // in start.
        assertTrue(check("templateId", id, "emailFrom", OTHER).contains("Szablon_o_podanych_kryteriach_juz_istnieje"));
    }

    @Test
    public void checkModifyTemplateFindsTheRecipientsOwnTemplateBeforeTheSenderWideOne() throws Exception {
        // Both templates below share this sender. Only the second gets a receiving address.
        String sender = "wide-e11-" + System.nanoTime() + "@example.com";
        insertTemplate(sender, "", 3L);
        long own = insertTemplate(sender, "", 4L);
        try (Connection c = TestApplication.db()) {
            c.createStatement().executeUpdate("UPDATE pm_plusefaktura_templates SET receivingEmail = 'inbox@example.com'"
                    + " WHERE id = " + own);
        }
        // OK here shows that, with emailTo set, the check settles on the template bound to that
        // recipient. It does not report a clash with the sender-wide row.
        assertTrue(check("templateId", String.valueOf(own), "emailFrom", sender, "emailTo", "inbox@example.com").contains("OK"));
    }

    @Test
    public void convertInvoiceFromEdiToPdfTurnsAnEdiFileIntoAPdf() throws Exception {
        long ediId;
        try (Connection c = TestApplication.db();
             PreparedStatement ps = c.prepareStatement("INSERT INTO pm_plusefaktura_editopdf (supplierEmail, name, mapping)"
                     + " VALUES ('edi@example.com', 'Faktura EDI', ?) RETURNING id")) {
            // Each line maps an EDI segment tag to the label printed before its values. The
            // assertions below expect "label: values" lines in the PDF.
            ps.setString(1, "BGM=Numer faktury\nDTM=Data\nMOA=Kwota\nFTX=Uwagi\nNAD=Strona");
            ResultSet rs = ps.executeQuery();
            rs.next();
            ediId = rs.getLong(1);
        }
        byte[] edi = IOUtils.toByteArray(getClass().getResourceAsStream("/efaktura/invoice.edi"));
        // The boundary must match the one in Content-Type, and each part and the closing "--"
        // marker must end with CRLF, or the servlet cannot split the parts.
        String boundary = "----e12boundary";
        HttpURLConnection connection = TestApplication.open("/ConvertInvoiceFromEdiToPdf");
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"inv01.edi\"\r\n"
                    + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(edi);
            // The id part carries the mapping row's key. The boundary with trailing "--" ends the
            // body.
            out.write(("\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"id\"\r\n\r\n" + ediId + "\r\n--"
                    + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        assertEquals("application/pdf", connection.getContentType());
        // The uploaded name inv01.edi is expected back as inv01.pdf in the download header.
        assertTrue(connection.getHeaderField("Content-Disposition").contains("inv01.pdf"));
        String text = TestApplication.pdfText(connection.getInputStream());
        assertTrue(text, text.contains("Faktura EDI"));
        assertTrue(text, text.contains("Numer faktury: 380 FV/2026/17 9"));
        assertTrue(text, text.contains("Kwota: 77 1230.00"));
        assertTrue(text, text.contains("Dostawa do magazynu nr 2'B'"));
        assertTrue(text, text.contains("Strona: SU   Zakłady Łąka Sp. z o.o. Łódź"));
        // UNH has no mapping line, so its segment text must not appear in the PDF.
        assertTrue(text, !text.contains("UNH"));
    }
}
