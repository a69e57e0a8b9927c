/*
 * Drives mail import end to end against a GreenMail server with IMAP and SMTP on two free local
 * ports, then reads the archive's per-class index tables directly. Setup creates three document
 * classes and stores a template for one supplier address. deliver and the tests put messages
 * straight into a GreenMail inbox, iniFile writes the configuration, and checkMailbox runs
 * Mailbox.checkMailbox with a licence counter zip. Other tests call the attachment action, the
 * private .eml save step, the HTML extractor and the scheduled CheckEmails task directly. Names of
 * classes, users and folders carry the RUN suffix so they stay distinct from those of other runs
 * in the same database.
 */
package com.talrarex.PlusEFaktura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.lowagie.text.Document;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;
import com.sun.mail.util.UUEncoderStream;
import com.talrarex.PlusEFaktura.util.AddAttachmentsToArchiveAction;
import com.talrarex.PlusEFaktura.util.AddEmlToArchiveAction;
import com.talrarex.PlusEFaktura.util.AdditionalOptions;
import com.talrarex.PlusEFaktura.util.Mailbox;
import com.talrarex.PlusEFaktura.util.PlannedExternalTask.RunPlusEFakturaModule;
import com.talrarex.PlusEFaktura.util.PlusEFakturaTools;
import com.talrarex.PlusEFaktura.util.emailtopdf.EmailPartBuilderImpl;
import com.talrarex.PlusEFaktura.util.emailtopdf.HtmlPartExtractorImpl;
import com.talrarex.PlusEFaktura.util.license.License;
import com.talrarex.ini.INIFile;
import com.talrarex.test.P0050Data;
import com.talrarex.test.TestApplication;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.ServiceFactory;

/**
 * E1 and E2: Mailbox.checkMailbox (behind the licence gate) over IMAP from GreenMail archives a supplier's PDF with
 * the indexes its template maps (fixed, movable, table) and the e-invoice flag, the .eml and the mail as PDF; an
 * unknown supplier's mail is forwarded to the configured SMTP server; a second run with only unseen mails archives nothing new.
 */
public class MailboxImportTest {

    /**
     * One suffix per class load; it is shared by the document class names, the mailbox login and
     * the working folder so all of them belong to this run.
     */
    private static final String RUN = String.valueOf(System.nanoTime());
    private static final String INBOX = "inbox-" + RUN + "@example.com";
    private static final String INVOICES = "E1 invoices " + RUN;
    private static final String MAILS = "E1 mails " + RUN;
    private static final String MAIL_PDFS = "E1 mail pdfs " + RUN;
    private static GreenMail greenMail;
    private static int imapPort;
    private static int smtpPort;
    private static File folder;

    /**
     * Binding port 0 lets the operating system choose a free port; the socket is closed on return
     * so GreenMail can bind that port.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        TestApplication.start();
        imapPort = freePort();
        smtpPort = freePort();
        // Both servers listen on the loopback address; SMTP is only used here to receive the
        // forwards Mailbox sends.
        greenMail = new GreenMail(new ServerSetup[] {new ServerSetup(imapPort, "127.0.0.1", ServerSetup.PROTOCOL_IMAP),
                new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP)});
        greenMail.start();
        // GreenMail's setUser takes the address, the login and the password; the login "inbox"+RUN
        // is what checkMailbox logs in with and what deliver uses to find the inbox.
        greenMail.setUser(INBOX, "inbox" + RUN, "secret");
        // This user is the ForwardUnsupportedMessagesTo target in iniFile, so forwarded mails land
        // in its mailbox.
        greenMail.setUser("forward@example.com", "forward", "secret");
        folder = new File("target/efaktura/e1-" + RUN).getAbsoluteFile();
        // The tmp folder is the DirPathForTempFile that iniFile and the other tests configure.
        new File(folder, "tmp").mkdirs();

        String dir = new File(folder, "archive").getPath();
        // The comma-separated index names and the comma-separated types pair up by position;
        // assertTrue makes setup fail if a class cannot be created. These five names are the
        // indexes rows() reads for the invoices class.
        assertTrue(PlusEFakturaTools.AddDocClassWithIndecies(INVOICES, "Invoices", "E1 device", dir, "NEVER",
                "Faktura elektroniczna,Numer faktury,Kwota,Pozycje,Email dostawcy", "string,string,string,string,string",
                "false", "false", "false", "", "0"));
        assertTrue(PlusEFakturaTools.AddDocClassWithIndecies(MAILS, "Mails", "E1 device", dir, "NEVER", "Email dostawcy",
                "string", "false", "false", "false", "", "0"));
        assertTrue(PlusEFakturaTools.AddDocClassWithIndecies(MAIL_PDFS, "Mails as PDF", "E1 device", dir, "NEVER",
                "Email dostawcy", "string", "false", "false", "false", "", "0"));

        File template = new File(folder, "template.xml");
        // Maps invoicePdf's text: the Fixed tag takes row 2, columns 8 to 17. That row is "Numer:
        // FV/2026/17", and "Numer: " fills columns 1 to 7, so it yields the ten characters
        // FV/2026/17. The Movable tag takes what follows "Razem:" after one space, to end of line,
        // giving 1230.00. The table tag collects text between the "Nazwa" and "Razem:" lines whose
        // x lies between 90 and 250. That keeps Papier and Toner at x 100 and drops Lp and numbers
        // at 50 and prices at 300.
        Files.write(template.toPath(), ("<PlusEFakturaTemplate version=\"2.0\">"
                + "<Index name=\"Numer faktury\"><Tag type=\"Fixed\"><StartRow>2</StartRow><StartColumn>8</StartColumn>"
                + "<EndRow>2</EndRow><EndColumn>17</EndColumn></Tag></Index>"
                + "<Index name=\"Kwota\"><Tag type=\"Movable\"><Value>Razem:</Value><Location>After</Location><Lines>0</Lines>"
                + "<Spaces>1</Spaces><LastValue>@EOL@</LastValue><Repeat>False</Repeat>"
                + "<EliminateDuplication>False</EliminateDuplication></Tag></Index>"
                + "<Index name=\"Pozycje\"><Tag type=\"TableIndex\"><Value>Nazwa</Value><LastValue>Razem:</LastValue>"
                + "<XStartPos>90</XStartPos><XStopPos>250</XStopPos><MergedLines>0</MergedLines>"
                + "<EliminateDuplication>False</EliminateDuplication></Tag></Index>"
                + "</PlusEFakturaTemplate>").getBytes(StandardCharsets.UTF_8));
        // The template is keyed by sender address; mail from any other sender has no template and
        // counts as an unknown supplier.
        EFakturaServletsTest.insertTemplate("supplier-e1@example.com", template);
    }

    @AfterClass
    public static void stop() {
        greenMail.stop();
    }

    @Test
    public void theMailsHtmlIsReadInItsCharsetWithItsFontAsCss() throws Exception {
        // The body is encoded in ISO-8859-1, so the accented character is a single byte that only
        // decodes correctly when the declared charset is honoured.
        MimeBodyPart part = new MimeBodyPart(new ByteArrayInputStream(("Content-Type: text/html; charset=ISO-8859-1\r\n\r\n"
                + "<p><font face=\"Arial\" size=\"2\">Caf\u00e9</font></p>").getBytes(StandardCharsets.ISO_8859_1)));
        String html = new HtmlPartExtractorImpl().extract(new EmailPartBuilderImpl().build(part), new AdditionalOptions());
        assertTrue(html, html.contains("Caf\u00e9"));
        // The font tag's face and size attribute must come out as inline CSS, size 2 giving 13px.
        assertTrue(html, html.contains("font-family: Arial;font-size: 13px;"));
    }

    private static byte[] invoicePdf() throws Exception {
        // Entries are {y, x, text}; y falls from 800 so lines read top to bottom, and entries
        // sharing a y (740, 720, 700) form the table rows.
        return pdf(new Object[][] {{800, 50, "Faktura VAT"}, {780, 50, "Numer: FV/2026/17"}, {740, 50, "Lp"}, {740, 100, "Nazwa"},
                {740, 300, "Cena"}, {720, 50, "1"}, {720, 100, "Papier"}, {720, 300, "30.00"}, {700, 50, "2"},
                {700, 100, "Toner"}, {700, 300, "1200.00"}, {660, 50, "Razem: 1230.00"}});
    }

    /** A PDF of the texts, each {y, x, text}. */
    static byte[] pdf(Object[][] lines) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, out);
        document.open();
        PdfContentByte canvas = writer.getDirectContent();
        // Helvetica with the CP1250 encoding, not embedded; each line is written as its own text
        // block at an absolute position.
        BaseFont font = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1250, BaseFont.NOT_EMBEDDED);
        for (Object[] line : lines) {
            canvas.beginText();
            canvas.setFontAndSize(font, 11);
            // setTextMatrix takes x then y, so line[1] is passed first; PDF coordinates start at
            // the bottom left, so a larger y is higher on the page.
            canvas.setTextMatrix((Integer) line[1], (Integer) line[0]);
            canvas.showText((String) line[2]);
            canvas.endText();
        }
        document.close();
        return out.toByteArray();
    }

    /**
     * Builds a mail from the given sender with a text part and one PDF attachment. It stores the
     * mail directly in the IMAP inbox instead of sending it over SMTP, so the SMTP server only
     * ever receives Mailbox's forwards and waitForIncomingEmail counts only those.
     */
    private static void deliver(String from, String subject, byte[] pdf) throws Exception {
        MimeMessage message = new MimeMessage(greenMail.getImap().createSession());
        message.setFrom(new InternetAddress(from));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(INBOX));
        message.setSubject(subject);
        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        // This body text is what the test later expects to find inside the mail archived as PDF.
        text.setText("W zalaczeniu faktura.", "UTF-8");
        multipart.addBodyPart(text);
        MimeBodyPart attachment = new MimeBodyPart();
        attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(pdf, "application/pdf")));
        // The attachment's file name becomes the archived file_name that the test asserts.
        attachment.setFileName("fv17.pdf");
        multipart.addBodyPart(attachment);
        message.setContent(multipart);
        // saveChanges fills in the MIME headers from the content before the message is stored.
        message.saveChanges();
        greenMail.getManagers().getImapHostManager().getInbox(greenMail.getManagers().getUserManager()
                .getUser("inbox" + RUN)).store(message);
    }

    /**
     * Rewritten on every call, so both checkMailbox runs use the same settings.
     * CheckOnlyUnseenMessages=TRUE with DeleteMessagesAfterRead=FALSE keeps the mails in the inbox
     * but skips them on the second run. The three action sections name the document class of each
     * kind of archived item, and Email dostawcy receives the sender address.
     */
    private static File iniFile() throws Exception {
        File ini = new File(folder, "plusefaktura.ini");
        Files.write(ini.toPath(), ("[PlusEFakturaConfiguration]\n"
                + "AddAttachmentsToArchive=TRUE\nAddMailsToArchive=TRUE\nAddMailAsPdfToArchive=TRUE\n"
                + "DirPathForTempFile=" + new File(folder, "tmp").getPath() + "\nDeleteTemporaryFile=TRUE\n"
                + "DeleteMessagesAfterRead=FALSE\nCheckOnlyUnseenMessages=TRUE\nCheckSupplier=TRUE\n"
                + "ForwardUnsupportedMessagesTo=forward@example.com\nDeleteUnsupportedMessages=FALSE\n"
                + "AdministrationUserLogin=admin\nIndexesMappingException=CONTINUE\n"
                + "[AddAttachmentsToArchiveAction]\nDocClassName=" + INVOICES + "\nAcceptableExts=pdf\nAddFileAsNewVer=FALSE\n"
                + "EmailToIndex=Email dostawcy\n"
                + "[AddMailsToArchiveAction]\nDocClassName=" + MAILS + "\nAddFileAsNewVer=FALSE\nEmailToIndex=Email dostawcy\n"
                + "[AddMailAsPdfToArchiveAction]\nDocClassName=" + MAIL_PDFS + "\nEmailToIndex=Email dostawcy\nTemplatePath=\n")
                .getBytes(StandardCharsets.UTF_8));
        return ini;
    }

    /**
     * The counter zip is created only on the first call; the second run reuses it with whatever
     * the first run left in it. Its single entry has the same content as the one licence() writes.
     */
    private static void checkMailbox() throws Exception {
        File counter = new File(folder, "licence.zip");
        if (!counter.exists()) {
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(counter.toPath()))) {
                zip.putNextEntry(new ZipEntry("invoices"));
                zip.write("2000-01;0".getBytes(StandardCharsets.UTF_8));
            }
        }
        License license = new License();
        license.setPath(counter.getPath());
        // Passes the ini, the mailbox address, login and password, the IMAP and SMTP ports and
        // hosts, the protocol "imap", the folder "INBOX" and the licence.
        new Mailbox().checkMailbox(new INIFile(iniFile().getPath()), INBOX, "inbox" + RUN, "secret",
                String.valueOf(imapPort), String.valueOf(smtpPort), "127.0.0.1", "127.0.0.1", "FALSE", "imap", "FALSE",
                "FALSE", "FALSE", "FALSE", "FALSE", "INBOX", license, 0);
    }

    /**
     * Returns one list per indexed file of the class, ordered by the index row id. Each list holds
     * the file name first, then the named index values in the given order; with no names it holds
     * only the file name, which the last assertions use for counting.
     */
    private static List<List<String>> rows(String docClass, String... indexNames) throws Exception {
        Long classId = ((DocumentClassService) SpringContext.getBean(DocumentClassService.class)).getDocumentClass(docClass).getId();
        StringBuilder columns = new StringBuilder("f.file_name");
        for (String name : indexNames) {
            // Each index lives in column idx000<indexId> of table pm_idx000<classId>; parsing the
            // id as a long keeps anything but a number out of the SQL text.
            columns.append(", i.idx000").append(Long.parseLong(PlusEFakturaTools.GetIndexIdForDocClass(docClass, name)));
        }
        List<List<String>> rows = new ArrayList<List<String>>();
        try (Connection c = TestApplication.db()) {
            ResultSet rs = c.createStatement().executeQuery("SELECT " + columns + " FROM pm_idx000" + classId
                    + " i JOIN pm_files f ON f.id = i.fileid ORDER BY i.id");
            while (rs.next()) {
                List<String> row = new ArrayList<String>();
                for (int i = 1; i <= indexNames.length + 1; i++) {
                    row.add(rs.getString(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    @Test
    public void invoicesAreArchivedWithTheirTemplatesIndexesAndOthersForwarded() throws Exception {
        // One mail comes from the supplier with a template and one from an address that has none;
        // both carry the same PDF.
        deliver("supplier-e1@example.com", "Faktura FV/2026/17", invoicePdf());
        deliver("unknown-" + RUN + "@example.com", "Oferta", invoicePdf());

        checkMailbox();

        List<List<String>> invoices = rows(INVOICES, "Faktura elektroniczna", "Numer faktury", "Kwota", "Pozycje",
                "Email dostawcy");
        // Only the known supplier's attachment is archived; the unknown sender's mail is forwarded
        // instead.
        assertEquals(1, invoices.size());
        assertEquals("fv17.pdf", invoices.get(0).get(0));
        // The e-invoice flag is TAK when the supplier's template was applied; TemplateEngineTest
        // expects NIE when it is not.
        assertEquals("TAK", invoices.get(0).get(1));
        assertEquals("FV/2026/17", invoices.get(0).get(2));
        // trim allows spaces around the amount taken after "Razem:".
        assertEquals("1230.00", invoices.get(0).get(3).trim());
        // Table cells found in the column are joined with ';' in page order.
        assertEquals("Papier;Toner", invoices.get(0).get(4));
        assertEquals("supplier-e1@example.com", invoices.get(0).get(5));

        List<List<String>> mails = rows(MAILS, "Email dostawcy");
        assertEquals(1, mails.size());
        // The first column is the file name; the whole message is archived as an .eml file.
        assertTrue(mails.get(0).get(0), mails.get(0).get(0).endsWith(".eml"));
        List<List<String>> mailPdfs = rows(MAIL_PDFS, "Email dostawcy");
        assertEquals(1, mailPdfs.size());
        assertTrue(mailPdfs.get(0).get(0), mailPdfs.get(0).get(0).endsWith(".pdf"));
        String mailPdfId = P0050Data.value("SELECT f.id FROM pm_files f JOIN pm_docclass dc ON dc.id = f.docclass_id"
                + " WHERE dc.name = '" + MAIL_PDFS + "'");
        // Reads the stored mail PDF back through the file service and checks that its text holds
        // the mail body.
        try (InputStream in = ServiceFactory.getFileService().getFileInputStream(Long.valueOf(mailPdfId))) {
            String text = TestApplication.pdfText(in);
            assertTrue(text, text.contains("W zalaczeniu faktura."));
        }

        // The forward is sent asynchronously over SMTP; the wait allows up to ten seconds for one
        // message.
        assertTrue(greenMail.waitForIncomingEmail(10000, 1));
        MimeMessage forwarded = greenMail.getReceivedMessagesForDomain("forward@example.com")[0];
        assertTrue(forwarded.getSubject(), forwarded.getSubject().startsWith("Fwd: Oferta"));

        try (Connection c = TestApplication.db();
             PreparedStatement report = c.prepareStatement("SELECT status, forwarded FROM pm_plusefaktura_report WHERE supplier = ?")) {
            report.setString(1, "unknown-" + RUN + "@example.com");
            ResultSet rs = report.executeQuery();
            assertTrue(rs.next());
            assertEquals("unsupported", rs.getString(1));
            assertEquals("true", rs.getString(2));
        }

        // All mails are now seen, so a second run with CheckOnlyUnseenMessages must leave both
        // counts at one.
        checkMailbox();
        assertEquals(1, rows(INVOICES).size());
        assertEquals(1, rows(MAILS).size());
    }

    /** A uuencoded block of the bytes, as a mail program writes it into a text body. */
    private static String uuencoded(String name, byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // UUEncoderStream writes a begin line with mode 666 and the name, then the encoded data;
        // closing it in try-with-resources writes the end line before the buffer is read.
        try (OutputStream encoder = new UUEncoderStream(out, name, 666)) {
            encoder.write(data);
        }
        return out.toString("US-ASCII");
    }

    /** A licence whose invoice counter (a new zip of the name) stands at 0. */
    private static License licence(String name) throws Exception {
        File counter = new File(folder, name);
        // Files.newOutputStream truncates an existing file, so each call starts a fresh counter
        // even when the name was used before.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(counter.toPath()))) {
            zip.putNextEntry(new ZipEntry("invoices"));
            zip.write("2000-01;0".getBytes(StandardCharsets.UTF_8));
        }
        License license = new License();
        license.setPath(counter.getPath());
        return license;
    }

    /** A mail of the supplier with attachments of the names, each with a line of text. */
    private static MimeMessage attachments(Session session, String subject, String... names) throws Exception {
        // Has no To header; session may be null, as the undated test passes it. Each part is plain
        // text with a file name, so it counts as an attachment.
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress("supplier-e1@example.com"));
        message.setSubject(subject);
        MimeMultipart multipart = new MimeMultipart();
        for (String name : names) {
            MimeBodyPart attachment = new MimeBodyPart();
            attachment.setText("tresc " + name);
            attachment.setFileName(name);
            multipart.addBodyPart(attachment);
        }
        message.setContent(multipart);
        message.saveChanges();
        return message;
    }

    @Test
    public void textBodiesAndAnyExtensionKeepEachAttachmentWithItsOwnIndexes() throws Exception {
        String box = "inbox2-" + RUN + "@example.com";
        String docClass = "E1 texts " + RUN;
        // A separate mailbox so this test's three mails and its DeleteMessagesAfterRead setting do
        // not touch the other tests' inbox.
        greenMail.setUser(box, "inbox2" + RUN, "secret");
        assertTrue(PlusEFakturaTools.AddDocClassWithIndecies(docClass, "Texts", "E1 device", new File(folder, "archive").getPath(),
                "NEVER", "Faktura elektroniczna,Numer faktury,Kwota,Pozycje,Temat", "string,string,string,string,string",
                "false", "false", "false", "", "0"));
        Session session = greenMail.getImap().createSession();
        MimeMessage text = new MimeMessage(session);
        text.setFrom(new InternetAddress("supplier-e1@example.com"));
        text.setSubject("Tekst");
        // A plain text body with two uuencoded blocks after ordinary lines; each block must be
        // archived under the name in its begin line.
        text.setText("Pliki od vendor,\nend of month:\n" + uuencoded("inv.pdf", invoicePdf())
                + uuencoded("dividend.xml", "<a/>".getBytes(StandardCharsets.US_ASCII)));
        byte[] pdf = invoicePdf();
        // A whole PDF sent as a base64 text/plain body with no file name; it is archived under a
        // generated name starting with "zalacznik".
        MimeMessage rawPdf = new MimeMessage(session, new ByteArrayInputStream(("From: supplier-e1@example.com\r\n"
                + "Subject: PDF w tresci\r\nContent-Type: text/plain\r\nContent-Transfer-Encoding: base64\r\n\r\n"
                + Base64.getMimeEncoder().encodeToString(pdf)).getBytes(StandardCharsets.US_ASCII)));
        // The first mail carries an attachment with no extension and a .txt one; the '*' in
        // AcceptableExts is what lets both in.
        for (MimeMessage message : new MimeMessage[] {attachments(session, "Zalaczniki", "fv", "nota.txt"), text, rawPdf}) {
            greenMail.getManagers().getImapHostManager().getInbox(greenMail.getManagers().getUserManager()
                    .getUser("inbox2" + RUN)).store(message);
        }
        File ini = new File(folder, "texts.ini");
        Files.write(ini.toPath(), ("[PlusEFakturaConfiguration]\nAddAttachmentsToArchive=TRUE\nDirPathForTempFile="
                + new File(folder, "tmp").getPath() + "\nDeleteMessagesAfterRead=TRUE\nCheckOnlyUnseenMessages=TRUE\n"
                + "ForwardEmail=TRUE\nAdministrationUserLogin=admin\nIndexesMappingException=CONTINUE\n"
                + "[ForwardEmailAction]\nAddresses=archiwum\n[AddAttachmentsToArchiveAction]\nDocClassName=" + docClass
                + "\nAcceptableExts=pdf;xml;*\nAddFileAsNewVer=FALSE\nSubjectToIndex=Temat\n").getBytes(StandardCharsets.UTF_8));
        new Mailbox().checkMailbox(new INIFile(ini.getPath()), box, "inbox2" + RUN, "secret", String.valueOf(imapPort),
                String.valueOf(smtpPort), "127.0.0.1", "127.0.0.1", "FALSE", "imap", "FALSE", "FALSE", "FALSE", "FALSE",
                "FALSE", "INBOX", licence("licence-texts.zip"), 0);

        Map<String, List<String>> documents = new HashMap<String, List<String>>();
        for (List<String> row : rows(docClass, "Temat", "Numer faktury")) {
            // The generated name of the raw PDF varies, so it is stored under the fixed key
            // raw.pdf; the other four keep their file names.
            documents.put(row.get(0).startsWith("zalacznik") ? "raw.pdf" : row.get(0), row);
        }
        assertEquals(new HashSet<String>(Arrays.asList("fv", "nota.txt", "inv.pdf", "dividend.xml", "raw.pdf")), documents.keySet());
        assertEquals("FV/2026/17", documents.get("inv.pdf").get(2));
        // Row elements are file name, Temat and Numer faktury. The XML gets the subject in Temat
        // but no invoice number, while the uuencoded PDF is mapped by the supplier's template.
        assertEquals(Arrays.asList("dividend.xml", "Tekst", null), documents.get("dividend.xml"));
        long rawId;
        try (Connection c = TestApplication.db(); PreparedStatement statement = c.prepareStatement("SELECT f.id FROM pm_files f"
                + " JOIN pm_docclass dc ON dc.id = f.docclass_id WHERE dc.name = ? AND f.file_name LIKE 'zalacznik%'")) {
            statement.setString(1, docClass);
            ResultSet result = statement.executeQuery();
            assertTrue(result.next());
            rawId = result.getLong(1);
        }
        try (InputStream in = ServiceFactory.getFileService().getFileInputStream(rawId)) {
            String sent = new String(pdf, StandardCharsets.ISO_8859_1);
            // ISO-8859-1 turns each byte into one character, so the string comparison is byte by
            // byte. The stored file must equal the sent PDF up to and including its last %%EOF;
            // the +5 is the length of "%%EOF".
            assertEquals(sent.substring(0, sent.lastIndexOf("%%EOF") + 5), new String(IOUtils.toByteArray(in), StandardCharsets.ISO_8859_1));
        }
        // the forward address has no '@', so nothing was forwarded and nothing deleted
        assertEquals(3, greenMail.getManagers().getImapHostManager().getInbox(greenMail.getManagers().getUserManager()
                .getUser("inbox2" + RUN)).getMessageCount());
    }

    @Test
    public void undatedMailsKeepTheIndexesAfterTheDate() throws Exception {
        String docClass = "E1 undated " + RUN;
        // Data is the first index and Temat the second, so a missing date must not shift or drop
        // the subject.
        assertTrue(PlusEFakturaTools.AddDocClassWithIndecies(docClass, "Undated", "E1 device", new File(folder, "archive").getPath(),
                "NEVER", "Data,Temat", "string,string", "false", "false", "false", "", "0"));
        // Options are set directly instead of through an ini; both messages carry .xml
        // attachments, which AcceptableExts admits.
        AdditionalOptions options = new AdditionalOptions();
        options.setDocClassName(docClass);
        options.setAcceptableExts("xml");
        options.setIgnoredExts("");
        options.setAddFileAsNewVerForAttachment("FALSE");
        options.setDirPathForTempFile(new File(folder, "tmp").getPath());
        options.setDateToIndexForAttachment("Data");
        options.setSubjectToIndexForAttachment("Temat");
        // Neither message sets a sent date; the expected Data value is "N/A".
        MimeMessage text = new MimeMessage((Session) null);
        text.setSubject("Tekst");
        text.setText(uuencoded("y.xml", "<y/>".getBytes(StandardCharsets.US_ASCII)));
        text.saveChanges();
        for (MimeMessage message : new MimeMessage[] {attachments(null, "Zalacznik", "x.xml"), text}) {
            // Calls the action directly with null for its first argument; every call gets a
            // freshly reset licence counter.
            AddAttachmentsToArchiveAction.addAttachmentsToArchive(null, INBOX, message, "undated", options, licence("licence-undated.zip"), 0);
        }
        assertEquals(Arrays.asList(Arrays.asList("x.xml", "N/A", "Zalacznik"), Arrays.asList("y.xml", "N/A", "Tekst")),
                rows(docClass, "Data", "Temat"));
    }

    @Test
    public void emlWrittenAgainAfterAnIndexErrorHoldsTheMessageOnce() throws Exception {
        // The first writeTo writes part of a header and then throws; every later call writes the
        // message normally. The saved file must therefore be rewritten rather than appended to
        // after the failed attempt.
        MimeMessage message = new MimeMessage(greenMail.getImap().createSession()) {
            private boolean failed;

            @Override
            public void writeTo(OutputStream out) throws IOException, MessagingException {
                if (!failed) {
                    failed = true;
                    out.write("Subject: Eml".getBytes(StandardCharsets.US_ASCII));
                    throw new ArrayIndexOutOfBoundsException(1);
                }
                super.writeTo(out);
            }
        };
        message.setSubject("Eml");
        message.setText("Tresc");
        message.saveChanges();
        // The save step reads its folder from the options, so a real IMAP store is connected for
        // it and closed afterwards.
        Store store = greenMail.getImap().createSession().getStore("imap");
        store.connect("127.0.0.1", imapPort, "inbox" + RUN, "secret");
        AdditionalOptions options = new AdditionalOptions();
        options.setFolder(store.getFolder("INBOX"));
        options.setDirPathForTempFile(new File(folder, "tmp").getPath());
        // save is private, so it is looked up and made accessible by reflection; it is static,
        // hence the null receiver.
        Method save = AddEmlToArchiveAction.class.getDeclaredMethod("save", Message.class, String.class, AdditionalOptions.class);
        save.setAccessible(true);
        File eml = (File) save.invoke(null, message, "Eml.eml", options);
        store.close();
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // The expected content is one complete normal writeTo of the same message.
        message.writeTo(expected);
        assertEquals(expected.toString("US-ASCII"), new String(Files.readAllBytes(eml.toPath()), StandardCharsets.US_ASCII));
    }

    @Test
    public void checkEmailsStopsAtTheLicenceGateSayingWhy() throws Exception {
        final List<String> warnings = new ArrayList<String>();
        // Collects the rendered text of every event logged to PlusEFakturaClientLog while the task
        // runs.
        AppenderSkeleton appender = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                warnings.add(event.getRenderedMessage());
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        };
        Logger clientLog = Logger.getLogger("PlusEFakturaClientLog");
        clientLog.addAppender(appender);
        // Emptying the licence table makes CheckEmails stop at the licence check before it reaches
        // any mailbox.
        try (Connection c = TestApplication.db()) {
            c.createStatement().executeUpdate("DELETE FROM pm_plusefaktura_license");
        }
        try {
            EFakturaTasks.run(RunPlusEFakturaModule.class, "CheckEmails", iniFile().getPath());
        } finally {
            // The appender is removed in finally so later tests' logging is not captured.
            clientLog.removeAppender(appender);
        }
        assertTrue(warnings.toString(), warnings.contains("Brak wgranej licencji dla modulu Plus E-faktura"));
    }
}
