/*
 * Runs PlusEFakturaEngine.runEngine on one fixed PDF with a template written for each test and
 * stored for its own supplier address, so tests cannot pick up each other's template. run writes a
 * template with a RecordIndex tag for Pozycje and a fixed value for Waluta under the version the
 * caller gives. The results are checked as "indexId;value" entries in the engine's index list. The
 * status the engine reports goes into the AddResult passed in, which the unknown-version test
 * reads.
 */
package com.talrarex.PlusEFaktura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

import com.talrarex.PlusEFaktura.util.AddResult;
import com.talrarex.PlusEFaktura.util.AdditionalOptions;
import com.talrarex.PlusEFaktura.util.EngineResult;
import com.talrarex.PlusEFaktura.util.MsgStatus;
import com.talrarex.PlusEFaktura.util.PlusEFakturaEngine;
import com.talrarex.PlusEFaktura.util.PlusEFakturaTools;
import com.talrarex.test.TestApplication;

/** E2: the template engine maps record indexes and fixed values, and refuses a template of an unknown version. */
public class TemplateEngineTest {

    /**
     * The suffix keeps the document class and supplier addresses distinct from those of other runs
     * in the same database.
     */
    private static final String RUN = String.valueOf(System.nanoTime());
    private static final String CLASS_NAME = "E2 invoices " + RUN;
    private static File folder;
    private static File pdf;

    @BeforeClass
    public static void start() throws Exception {
        TestApplication.start();
        folder = new File("target/efaktura/e2-" + RUN).getAbsoluteFile();
        folder.mkdirs();
        assertTrue(PlusEFakturaTools.AddDocClassWithIndecies(CLASS_NAME, "Invoices", "E2 device", folder.getPath(), "NEVER",
                "Faktura elektroniczna,Pozycje,Waluta", "string,string,string", "false", "false", "false", "", "0"));
        pdf = new File(folder, "fv.pdf");
        // Lines are {y, x, text}: each record spans two lines, with the name at x 100 and the
        // quantity "szt." at x 300 on its second line. "Koniec" below the records marks the end of
        // the table.
        Files.write(pdf.toPath(), MailboxImportTest.pdf(new Object[][] {{800, 50, "Pozycje:"}, {780, 50, "1"}, {780, 100, "Papier"},
                {765, 100, "A4"}, {765, 300, "5 szt."}, {745, 50, "2"}, {745, 100, "Toner"}, {730, 100, "czarny"},
                {730, 300, "1 szt."}, {700, 50, "Koniec"}}));
    }

    private static EngineResult run(String supplier, String version, AddResult result) throws Exception {
        File template = new File(folder, "template-" + supplier + ".xml");
        // The record index starts after "Pozycje:", closes a record at the line containing "szt."
        // and stops at "Koniec". It keeps only text with x between 90 and 250, and "Join lines"
        // joins a record's lines with a space. So 1 / Papier / A4 / 5 szt. becomes "Papier A4" and
        // Toner / czarny becomes "Toner czarny".
        Files.write(template.toPath(), ("<PlusEFakturaTemplate version=\"" + version + "\">"
                + "<Index name=\"Pozycje\"><Tag type=\"RecordIndex\"><Value>Pozycje:</Value><LastValue>szt.</LastValue>"
                + "<TableEnd>Koniec</TableEnd><XStartPos>90</XStartPos><XStopPos>250</XStopPos>"
                + "<RecordFormatAction>Join lines</RecordFormatAction><EliminateDuplication>False</EliminateDuplication></Tag></Index>"
                + "<Index name=\"Waluta\"><Tag type=\"Value\"><FixedValue>PLN</FixedValue></Tag></Index>"
                + "</PlusEFakturaTemplate>").getBytes(StandardCharsets.UTF_8));
        EFakturaServletsTest.insertTemplate(supplier, template);
        String eInvoiceIndexId = PlusEFakturaTools.GetIndexIdForDocClass(CLASS_NAME, "Faktura elektroniczna");
        // The message has no session, the set starts empty and the options are defaults; the
        // engine writes its status into the AddResult passed in.
        return new PlusEFakturaEngine().runEngine(new MimeMessage((Session) null), new HashSet<String>(), pdf, CLASS_NAME,
                eInvoiceIndexId, supplier, "inbox@example.com", "Faktura", "", new AdditionalOptions(), result);
    }

    @Test
    public void recordIndexesAndFixedValuesAreMappedByTheirIndexIds() throws Exception {
        AddResult result = new AddResult();
        EngineResult engine = run("e2-" + RUN + "@example.com", "2.0", result);
        assertTrue(engine.isElectronicInvoice());
        // Records of one index follow its id, each separated by ';'.
        assertTrue(engine.getIndexes().toString(), engine.getIndexes().contains(
                PlusEFakturaTools.GetIndexIdForDocClass(CLASS_NAME, "Pozycje") + ";Papier A4;Toner czarny"));
        // A fixed Value tag yields PLN whatever the PDF contains.
        assertTrue(engine.getIndexes().contains(PlusEFakturaTools.GetIndexIdForDocClass(CLASS_NAME, "Waluta") + ";PLN"));
        assertTrue(engine.getIndexes().contains(PlusEFakturaTools.GetIndexIdForDocClass(CLASS_NAME, "Faktura elektroniczna")
                + ";TAK"));
    }

    @Test
    public void aTemplateOfAnUnknownVersionMapsNothing() throws Exception {
        AddResult result = new AddResult();
        EngineResult engine = run("e2-old-" + RUN + "@example.com", "3.0", result);
        // With version 3.0 the engine sets the translated UNKNOWN_TEMPLATE_VERSION status and maps
        // no index, marking the invoice NIE instead of TAK.
        assertEquals(PlusEFakturaTools.getMsgStatusTranslation(MsgStatus.UNKNOWN_TEMPLATE_VERSION), result.getMsgStatus());
        assertTrue(engine.getIndexes().toString(), engine.getIndexes().contains(
                PlusEFakturaTools.GetIndexIdForDocClass(CLASS_NAME, "Faktura elektroniczna") + ";NIE"));
    }
}
