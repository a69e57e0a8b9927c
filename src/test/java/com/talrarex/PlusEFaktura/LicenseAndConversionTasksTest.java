/*
 * Runs two groups of scheduled tasks through EFakturaTasks.run and checks their effects on disk
 * and in the database. The groups are the PDF-to-text conversion of InvoiceConverter and the
 * SetLicense, RenewLicense and DeleteLicense tasks of LicenseAdministration. Each test builds its
 * input in its own folder under target/efaktura. The licence tests read table
 * pm_plusefaktura_license in the database that TestApplication starts once for the class. One test
 * empties that table, so the refusal test compares against a count taken just before its task
 * rather than a fixed number.
 */
package com.talrarex.PlusEFaktura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;
import com.talrarex.PlusEFaktura.util.PlannedExternalTask.InvoiceConverter;
import com.talrarex.PlusEFaktura.util.PDFAnalyzer;
import com.talrarex.PlusEFaktura.util.PlannedExternalTask.LicenseAdministration;
import com.talrarex.test.TestApplication;

/** E6 ConvertPdfToTxt and E7 licence tasks, run by the scheduler. */
public class LicenseAndConversionTasksTest {

    @BeforeClass
    public static void start() throws Exception {
        TestApplication.start();
    }

    private static File folder(String name) {
        // The System.nanoTime suffix gives every call a new folder, so a file left by an earlier
        // test or run cannot make an exists() check pass. The result of mkdirs is not checked; a
        // missing folder shows up when the file is written.
        File dir = new File("target/efaktura/" + name + System.nanoTime());
        dir.mkdirs();
        return dir;
    }

    private static long licenceRows() throws Exception {
        try (Connection c = TestApplication.db()) {
            // count(*) always yields exactly one row, which is why rs.next() is called once
            // without testing its result.
            ResultSet rs = c.createStatement().executeQuery("SELECT count(*) FROM pm_plusefaktura_license");
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    public void convertPdfToTxtWritesTheTextBesideThePdf() throws Exception {
        // Builds a one-page PDF holding a single paragraph with the OpenPDF (iText 2 API) classes;
        // the task's text must contain that paragraph.
        File pdf = new File(folder("pdf"), "invoice.pdf");
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(pdf));
        document.open();
        document.add(new Paragraph("Faktura VAT 17/2026"));
        document.close();

        // The task's only argument is the absolute PDF path; the expected output is a file of the
        // same base name with .txt, placed next to the PDF.
        EFakturaTasks.run(InvoiceConverter.class, "ConvertPdfToTxt", pdf.getAbsolutePath());

        File txt = new File(pdf.getParentFile(), "invoice.txt");
        assertTrue(txt.exists());
        assertTrue(new String(Files.readAllBytes(txt.toPath()), StandardCharsets.UTF_8).contains("Faktura VAT 17/2026"));
    }

    @Test
    public void aPdfWhoseLaterPageFailsGivesNoPartialText() throws Exception {
        File pdf = new File(folder("pdf"), "invoice.pdf");
        Document document = new Document();
        // The writer is kept so raw content can be written into the second page's stream.
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(pdf));
        document.open();
        document.add(new Paragraph("Faktura VAT 18/2026"));
        document.newPage();
        // A literal text block that selects font /F9, which nothing on this page registers, so
        // reading the second page fails while the first page stays readable.
        writer.getDirectContent().setLiteral("BT /F9 12 Tf (x) Tj ET");
        document.close();

        // The expected result is an empty string rather than the first page's text: one failing
        // page discards the text of the whole document.
        assertEquals("", PDFAnalyzer.readPDFWithIText(pdf));
    }

    @Test
    public void setLicenseRefusesALicenceThatCannotBeVerified() throws Exception {
        File dir = folder("licence");
        File xml = new File(dir, "licence.xml");
        // A minimal licence XML holding only an invoice limit; the test expects SetLicense to
        // reject it.
        Files.write(xml.toPath(), "<License><InvoicesLimit>0</InvoicesLimit></License>".getBytes(StandardCharsets.UTF_8));
        // The zip is not created here; its absence after the task is what shows that nothing was
        // packed.
        File zip = new File(dir, "licence.zip");
        long before = licenceRows();

        // SetLicense takes the source XML path first and the target zip path second.
        EFakturaTasks.run(LicenseAdministration.class, "SetLicense", xml.getAbsolutePath(), zip.getAbsolutePath());

        assertFalse(zip.exists());
        assertTrue(xml.exists());
        assertEquals(before, licenceRows());
    }

    @Test
    public void renewRefusesAnUnverifiedLicenceAndDeleteRemovesIt() throws Exception {
        File zip = new File(folder("loaded"), "licence.zip");
        Files.write(zip.toPath(), new byte[] {1, 2, 3});
        try (Connection c = TestApplication.db()) {
            // The table is emptied so Renew and Delete each see exactly this one row, which points
            // to a three-byte file that is no real licence archive.
            c.createStatement().executeUpdate("DELETE FROM pm_plusefaktura_license");
            // The checksum 'x' and limitNotification true are marker values; the assertions below
            // detect any change the renewal makes to them.
            PreparedStatement ps = c.prepareStatement("INSERT INTO pm_plusefaktura_license (path, checksum, limitNotification)"
                    + " VALUES (?, 'x', true)");
            ps.setString(1, zip.getAbsolutePath());
            ps.executeUpdate();
        }

        EFakturaTasks.run(LicenseAdministration.class, "RenewLicense");
        try (Connection c = TestApplication.db()) {
            ResultSet rs = c.createStatement().executeQuery("SELECT limitNotification, checksum FROM pm_plusefaktura_license");
            assertTrue(rs.next());
            assertTrue(rs.getBoolean(1));
            assertEquals("x", rs.getString(2));
        }

        // DeleteLicense must remove both the row and the file at the row's path.
        EFakturaTasks.run(LicenseAdministration.class, "DeleteLicense");
        assertEquals(0, licenceRows());
        assertFalse(zip.exists());
    }
}
