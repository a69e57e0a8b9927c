/*
 * Polls one mailbox over POP3 or IMAP through JavaMail. For each message it archives the
 * attachments, the raw message or a PDF rendering, as the INI settings ask, then forwards, copies
 * to IMAP folders or flags the message deleted, and saves a report row. checkMailbox drives the
 * run: it loads the settings into AdditionalOptions and calls getMessages, which connects with
 * this object as the Authenticator and stores the open Store and Folder back into
 * AdditionalOptions. verifyFolder and copyMessage read that shared Store and Folder, so they only
 * work after getMessages has run. The Folder is closed with expunge in checkMailbox's final
 * cleanup, which is when messages flagged by removeMessage actually disappear.
 */
package com.talrarex.PlusEFaktura.util;

import com.talrarex.PlusEFaktura.util.exceptions.IndexesMappingException;
import com.talrarex.PlusEFaktura.util.exceptions.LicenseException;
import com.talrarex.PlusEFaktura.util.exceptions.PlusEFakturaException;
import com.talrarex.PlusEFaktura.util.license.License;
import com.talrarex.PlusEFaktura.util.report.Report;
import com.talrarex.PlusEFaktura.util.report.ReportManager;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.ini.INIFile;
import com.sun.mail.imap.IMAPSSLStore;
import com.sun.mail.pop3.POP3SSLStore;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.util.SpringContext;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.mail.Authenticator;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;
import javax.mail.internet.MimeMessage;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;

public class Mailbox extends Authenticator {
    /**
     * Technical log for this class; messages meant for the client go to the separate named logger
     * below as well.
     */
    public static Logger log = Logger
            .getLogger(Mailbox.class);
    /**
     * Client-facing log, looked up by name rather than by class, so its output can be routed
     * separately from the technical log.
     */
    public static Logger clientLog = Logger
            .getLogger("PlusEFakturaClientLog");

    /**
     * UID value that marks a supported message as unusable: such a message is neither recorded as
     * read nor analysed.
     */
    private static final String FORBIDDEN_UID = "-1";

    /**
     * Credentials handed to JavaMail; assigned in getMessages just before the Session is created
     * and returned unchanged by getPasswordAuthentication, so it is null until a connection has
     * been attempted.
     */
    PasswordAuthentication authentication;

    /**
     * Runs one full pass over a mailbox: validates the archive settings, fetches and filters the
     * messages, processes supported then unsupported messages, and finally closes the folder and
     * store. Flag parameters and settings count as on only when they equal "TRUE" ignoring case.
     * Configuration problems surface as PlusEFakturaException and are only logged, and most other
     * errors are logged too, so the method returns normally. Only LicenseException escapes to the
     * caller, and only after the connection cleanup in the outer finally has run.
     */
    public void checkMailbox(INIFile configFile, String sEmail, String sLogin, String sPassword, String sIncomingPort, String sOutgoingPort,
            String sIncomingEmailServer, String sOutgoingEmailServer, String sAuth, String sProtocol, String sSSL, String sStartTLS, 
            String sNTLM, String sRecentMode, String sImapPartialFetch, String sMailboxFolder, License license, int limitSize) throws LicenseException {


        log.trace("********** checkMailbox(sEmail=" + sEmail + ", sLogin, sPassword, sIncomingPort="
                + sIncomingPort + ", sOutgoingPort=" + sOutgoingPort + ", sIncomingEmailServer="
                + sIncomingEmailServer + ", sOutgoingEmailServer=" + sOutgoingEmailServer + "sAuth=" + sAuth 
                + ", sProtocol=" + sProtocol + ", sSSL=" + sSSL + ", sStartTLS=" + sStartTLS + ", sNTLM="
                + sNTLM + ", sRecentMode=" + sRecentMode + ", sImapPartialFetch=" + sImapPartialFetch + ", sMailboxFolder=" 
                + sMailboxFolder + ", license, limitSize" + String.valueOf(limitSize) + ") ******************");

        // One-based position of the message in the current loop, used only in log lines; it is
        // reset to 1 before the unsupported-message loop, so numbering restarts there.
        int counter = 1;

        Report report = null;
        // A single timestamp for the whole run: every SeenMails record and every Report row
        // written by this call carries the same read date.
        Date dateOfRead = Calendar.getInstance().getTime();

        AdditionalOptions additionalOptions = null;
        ForwardConfig forwardConfig = null;
        FilteredMessages filteringResult = null;

        String addAttachmentsToArchive;
        String addMailsToArchive;
        String addMailAsPdfToArchive;
        DocumentClass addAttachmentsDocClass;
        DocumentClass addMailsDocClass = null;
        DocumentClass addMailAsPdfDocClass = null;

        String msgId;
        String sClassName;
        String emlDocClassName;
        String mailAsPdfDocClassName;

        try {
            addAttachmentsToArchive = configFile.getStringProperty("PlusEFakturaConfiguration", "AddAttachmentsToArchive");
            addMailsToArchive = configFile.getStringProperty("PlusEFakturaConfiguration", "AddMailsToArchive");
            addMailAsPdfToArchive = configFile.getStringProperty("PlusEFakturaConfiguration", "AddMailAsPdfToArchive");

            sClassName = configFile.getStringProperty("AddAttachmentsToArchiveAction", "DocClassName");
            emlDocClassName = configFile.getStringProperty("AddMailsToArchiveAction", "DocClassName");
            mailAsPdfDocClassName = configFile.getStringProperty("AddMailAsPdfToArchiveAction", "DocClassName");

            // At least one of the three archive modes must be switched on; if none is, the run
            // stops here before any connection is made, and the outer catch logs the exception
            // message as a warning.
            if (!StringUtils.equalsIgnoreCase(addAttachmentsToArchive, "TRUE")
                    && !StringUtils.equalsIgnoreCase(addMailsToArchive, "TRUE")
                    && !StringUtils.equalsIgnoreCase(addMailAsPdfToArchive, "TRUE")) {
                throw new PlusEFakturaException("Konfiguracja modulu nie przewiduje dodawania do archiwum ani zalacznikow ani wiadomosci e-mail. "
                        + "Przerwanie pracy modulu Plus E-faktura");
            }

            DocumentClassService documentClassService = SpringContext.getBean(DocumentClassService.class);     

            // Attachment archiving is strict: a blank DocClassName or a class that the
            // DocumentClassService cannot find aborts the whole run. The eml and PDF modes below
            // are lenient instead: a missing class is only logged, and the matching action is
            // later skipped because its DocumentClass stays null.
            if (StringUtils.equalsIgnoreCase(addAttachmentsToArchive, "TRUE")) {
                if (StringUtils.isBlank(sClassName)) {
                    throw new PlusEFakturaException("W pliku konfiguracyjnym modulu Plus E-faktura w sekcji AddAttachmentsToArchiveAction "
                            + "nie okreslono obowiazkowego pola DocClassName");                    
                }

                addAttachmentsDocClass = documentClassService.getDocumentClass(sClassName);

                if (addAttachmentsDocClass == null) {
                    throw new PlusEFakturaException("Klasa dokumentow " + sClassName
                            + " nie istnieje w systemie PlusWorkflow");
                }
                log.info("Klasa dokumentow " + sClassName + " istnieje w systemie PlusWorkflow");
            }


            if (StringUtils.equalsIgnoreCase(addMailsToArchive, "TRUE")) {                
                addMailsDocClass = documentClassService.getDocumentClass(emlDocClassName);
                if (addMailsDocClass == null) {
                    log.warn("Brak klasy dokumentow " + emlDocClassName 
                            + " w systemie PlusWorkflow dla archiwizowania wiadomosci e-mail w formie pliku eml. "
                            + "Sprawdz plik konfiguracyjny modulu Plus E-faktura, sekcja AddMailsToArchiveAction, pole DocClassName");
                    clientLog.warn("Brak klasy dokumentow " + emlDocClassName 
                            + " w systemie PlusWorkflow dla archiwizowania wiadomosci e-mail w formie pliku eml. "
                            + "Sprawdz plik konfiguracyjny modulu Plus E-faktura, sekcja AddMailsToArchiveAction, pole DocClassName");
                }
            }         

            if (StringUtils.equalsIgnoreCase(addMailAsPdfToArchive, "TRUE")) {
                addMailAsPdfDocClass = documentClassService.getDocumentClass(mailAsPdfDocClassName);
                if (addMailAsPdfDocClass == null) {
                    log.warn("Brak klasy dokumentow " + mailAsPdfDocClassName 
                            + " w systemie PlusWorkflow dla archiwizowania wiadomosci e-mail w formie pliku pdf. "
                            + "Sprawdz plik konfiguracyjny modulu Plus E-faktura, sekcja AddMailAsPdfToArchiveAction, pole DocClassName");
                    clientLog.warn("Brak klasy dokumentow " + mailAsPdfDocClassName 
                            + " w systemie PlusWorkflow dla archiwizowania wiadomosci e-mail w formie pliku pdf. "
                            + "Sprawdz plik konfiguracyjny modulu Plus E-faktura, sekcja AddMailAsPdfToArchiveAction, pole DocClassName");
                }
            } 

            log.info("Sprawdzanie poczty " + sEmail);
            clientLog.info("Sprawdzanie poczty " + sEmail);

            // The port is parsed before anything else is set up; a non-numeric value such as
            // "993a" raises PlusEFakturaException, and the run ends with a warning and no
            // connection attempt.
            int iIncomingPort = -1;
            try {
                iIncomingPort = Integer.parseInt(sIncomingPort);
            } catch (NumberFormatException e) {
                throw new PlusEFakturaException("Niepoprawny format liczby w pliku konfiguracyjnym modulu Plus E-faktura, sekcja MailboxesParams, pole IncomingEmailsPorts");
            }

            List<Message> messages = null;

            // AdditionalOptions carries every INI setting for the downstream actions and later
            // also receives the open Store and Folder. Because it is assigned before the inner
            // try, the outer finally can close the connection even when reading messages fails.
            additionalOptions = new AdditionalOptions();
            forwardConfig = new ForwardConfig(configFile, sEmail, sPassword, sOutgoingEmailServer, sOutgoingPort, sAuth);
            try {
                additionalOptions.setDirPathForTempFile(configFile.getStringProperty("PlusEFakturaConfiguration", "DirPathForTempFile"));
                additionalOptions.setDeleteTemporaryFile(configFile.getStringProperty("PlusEFakturaConfiguration", "DeleteTemporaryFile"));
                additionalOptions.setDeleteMessagesAfterRead(configFile.getStringProperty("PlusEFakturaConfiguration", "DeleteMessagesAfterRead"));
                additionalOptions.setCheckOnlyUnseenMessage(configFile.getStringProperty("PlusEFakturaConfiguration", "CheckOnlyUnseenMessages"));              

                additionalOptions.setAcceptableExts(configFile.getStringProperty("AddAttachmentsToArchiveAction", "AcceptableExts"));
                additionalOptions.setIgnoredExts(configFile.getStringProperty("AddAttachmentsToArchiveAction", "IgnoredExts"));
                additionalOptions.setAddFileAsNewVerForAttachment(configFile.getStringProperty("AddAttachmentsToArchiveAction", "AddFileAsNewVer"));
                additionalOptions.setAddFileAsNewVerForMail(configFile.getStringProperty("AddMailsToArchiveAction", "AddFileAsNewVer"));

                additionalOptions.setDocClassName(configFile.getStringProperty("AddAttachmentsToArchiveAction", "DocClassName"));
                additionalOptions.setDifferentDocClasses(configFile.getStringProperty("AddAttachmentsToArchiveAction", "DifferentDocClasses"));

                additionalOptions.setEmailToIndexForAttachment(configFile.getStringProperty("AddAttachmentsToArchiveAction", "EmailToIndex"));
                additionalOptions.setEmailToIndexForNonInvoiceAttachment(configFile.getStringProperty("AddNonInvoiceAttachmentsToArchiveAction", "EmailToIndex"));
                additionalOptions.setEmailToIndexForMail(configFile.getStringProperty("AddMailsToArchiveAction", "EmailToIndex"));
                additionalOptions.setEmailToIndexForMailAsPdf(configFile.getStringProperty("AddMailAsPdfToArchiveAction", "EmailToIndex"));

                additionalOptions.setDateToIndexForAttachment(configFile.getStringProperty("AddAttachmentsToArchiveAction", "DateToIndex"));
                additionalOptions.setDateToIndexForNonInvoiceAttachment(configFile.getStringProperty("AddNonInvoiceAttachmentsToArchiveAction", "DateToIndex"));
                additionalOptions.setDateToIndexForMail(configFile.getStringProperty("AddMailsToArchiveAction", "DateToIndex"));

                additionalOptions.setSubjectToIndexForAttachment(configFile.getStringProperty("AddAttachmentsToArchiveAction", "SubjectToIndex"));
                additionalOptions.setSubjectToIndexForNonInvoiceAttachment(configFile.getStringProperty("AddNonInvoiceAttachmentsToArchiveAction", "SubjectToIndex"));
                additionalOptions.setSubjectToIndexForMail(configFile.getStringProperty("AddMailsToArchiveAction", "SubjectToIndex"));

                additionalOptions.setContentToIndexForAttachment(configFile.getStringProperty("AddAttachmentsToArchiveAction", "ContentToIndex"));
                additionalOptions.setContentToIndexForNonInvoiceAttachment(configFile.getStringProperty("AddNonInvoiceAttachmentsToArchiveAction", "ContentToIndex"));
                additionalOptions.setContentToIndexForMail(configFile.getStringProperty("AddMailsToArchiveAction", "ContentToIndex"));

                additionalOptions.setAttachmentNameToIndexForAttachment(configFile.getStringProperty("AddAttachmentsToArchiveAction", "AttachmentNameToIndex"));
                additionalOptions.setNonInvoiceAttachmentNameToIndexForAttachment(configFile.getStringProperty("AddNonInvoiceAttachmentsToArchiveAction", "AttachmentNameToIndex"));
                additionalOptions.setFileNameToIndexForMail(configFile.getStringProperty("AddMailsToArchiveAction", "FileNameToIndex"));

                additionalOptions.setExtensionToIndexForAttachment(configFile.getStringProperty("AddAttachmentsToArchiveAction", "ExtensionToIndex"));
                additionalOptions.setExtensionToIndexForNonInvoiceAttachment(configFile.getStringProperty("AddNonInvoiceAttachmentsToArchiveAction", "ExtensionToIndex"));
                additionalOptions.setExtensionToIndexForMail(configFile.getStringProperty("AddMailsToArchiveAction", "ExtensionToIndex"));

                additionalOptions.setMessageIdToIndexForAttachment(configFile.getStringProperty("AddAttachmentsToArchiveAction", "MessageIdToIndex"));
                additionalOptions.setMessageIdToIndexForNonInvoiceAttachment(configFile.getStringProperty("AddNonInvoiceAttachmentsToArchiveAction", "MessageIdToIndex"));
                additionalOptions.setMessageIdToIndexForMail(configFile.getStringProperty("AddMailsToArchiveAction", "MessageIdToIndex"));
                additionalOptions.setMessageIdToIndexForMailAsPdf(configFile.getStringProperty("AddMailAsPdfToArchiveAction", "MessageIdToIndex"));

                additionalOptions.setMailboxToIndexForAttachment(configFile.getStringProperty("AddAttachmentsToArchiveAction", "MailboxToIndex"));
                additionalOptions.setMailboxToIndexForNonInvoiceAttachment(configFile.getStringProperty("AddNonInvoiceAttachmentsToArchiveAction", "MailboxToIndex"));
                additionalOptions.setMailboxToIndexForMail(configFile.getStringProperty("AddMailsToArchiveAction", "MailboxToIndex"));
                additionalOptions.setMailboxToIndexForMailAsPdf(configFile.getStringProperty("AddMailAsPdfToArchiveAction", "MailboxToIndex"));

                additionalOptions.setDeleteUnprocessedMessages(configFile.getStringProperty("PlusEFakturaConfiguration", "DeleteUnprocessedMessages"));
                additionalOptions.setForwardUnprocessedMessagesTo(configFile.getStringProperty("PlusEFakturaConfiguration", "ForwardUnprocessedMessagesTo"));
                additionalOptions.setForwardEmail(configFile.getStringProperty("PlusEFakturaConfiguration", "ForwardEmail"));

                additionalOptions.setCheckSupplier(configFile.getStringProperty("PlusEFakturaConfiguration", "CheckSupplier"));

                additionalOptions.setAdministrationUserLogin(configFile.getStringProperty("PlusEFakturaConfiguration", "AdministrationUserLogin"));
                additionalOptions.setClassNameWithPackage(configFile.getStringProperty("PlusEFakturaConfiguration", "ClassNameWithPackage"));
                additionalOptions.setNonInvoiceAttachmentProcessorClass(configFile.getStringProperty("PlusEFakturaConfiguration", "NonInvoiceAttachmentProcessorClass"));
                additionalOptions.setIndexesMappingException(configFile.getStringProperty("PlusEFakturaConfiguration", "IndexesMappingException"));

                additionalOptions.setCopyMessagesTo(configFile.getStringProperty("PlusEFakturaConfiguration", "CopyMessagesTo"));
                additionalOptions.setCopyUnprocessedMessagesTo(configFile.getStringProperty("PlusEFakturaConfiguration", "CopyUnprocessedMessagesTo"));
                additionalOptions.setCopyUnsupportedMessagesTo(configFile.getStringProperty("PlusEFakturaConfiguration", "CopyUnsupportedMessagesTo"));

                additionalOptions.setUseSequenceAsMessageIdGenerator(configFile.getStringProperty("PlusEFakturaConfiguration", "UseSequenceAsMessageIdGenerator"));

                additionalOptions.setMailAsPdfTemplatePath(configFile.getStringProperty("AddMailAsPdfToArchiveAction", "TemplatePath"));
                additionalOptions.setMailAsPdfDocxToPdfConverterType(configFile.getStringProperty("AddMailAsPdfToArchiveAction", "DocxToPdfConverterType"));

                additionalOptions.setMailboxAddress(sEmail);
                additionalOptions.setSwapEmailsForTemplateRetrieval(configFile.getStringProperty("PlusEFakturaConfiguration", "SwapEmailsForTemplateRetrieval"));

                // When message IDs are to come from a database sequence, the sequence is made to
                // exist before any message is fetched or given an ID; a failure there is rethrown
                // and ends the run through the catch below.
                if (additionalOptions.getUseSequenceAsMessageIdGenerator().equalsIgnoreCase("TRUE")) {
                    createSequenceForMessageId();
                }

                // getMessages swallows its own errors and returns an empty list, so a failed login
                // reaches this point as "no messages" rather than as an exception.
                messages = getMessages(sEmail, sLogin, sPassword, iIncomingPort, sIncomingEmailServer, 
                        sProtocol, sSSL, sStartTLS, sNTLM, sRecentMode, sImapPartialFetch, sMailboxFolder, additionalOptions);

                // Replaces messages whose sender header cannot be read with re-parsed copies, so
                // the supplier filter and later getFrom calls see a readable message.
                messages = testMessages(messages);
                
                // Splits the messages into supported and unsupported groups by sender; the two
                // groups are processed by the two loops that follow.
                filteringResult = CheckSupplierAction.filterBySupplierEmail(sEmail, messages, additionalOptions);

                if (CollectionUtils.isNotEmpty(filteringResult.getSupported())) {
                    log.info("Wiadomosci do przeanalizowania: " + filteringResult.getSupported());
                    clientLog.info("Wiadomosci do przeanalizowania: " + filteringResult.getSupported());
                } else {
                    log.info("Wiadomosci do przeanalizowania: 0");
                    clientLog.info("Wiadomosci do przeanalizowania: 0");
                }

            } catch (Exception e) {
                log.error("Blad podczas proby odczytu wiadomosci" + e.getMessage(), e);
                return;
            }

            // Forwarding settings are read once for the whole run: ForwardEmail with the
            // ForwardEmailAction Addresses applies to successfully processed messages, and
            // ForwardUnprocessedMessagesTo applies to failed ones.
            String sForwardUnprocessedMessagesTo = additionalOptions.getForwardUnprocessedMessagesTo();
            String sForwardEmail = additionalOptions.getForwardEmail();
            String addressesToForward = configFile.getStringProperty("ForwardEmailAction", "Addresses");

            if (CollectionUtils.isNotEmpty(filteringResult.getSupported())) {               
                
                AddResult addResult = null;
                boolean bProceedToForward;
                String sUID;
                String sFromAddress;
                String sTitlePostfix;
                String sDeleteUnprocessedMessages = additionalOptions.getDeleteUnprocessedMessages();
                String sDeleteMessagesAfterRead = additionalOptions.getDeleteMessagesAfterRead();
                String sCopyMessagesTo = additionalOptions.getCopyMessagesTo();
                String sCopyUnprocessedMessagesTo = additionalOptions.getCopyUnprocessedMessagesTo();
                String msgStatus;
                boolean deleteMessage;
                // Per-message outcome flags. minusOneFileId means a processing error: a "-1"
                // document ID or an index mapping failure. minusTwoFileId means nothing usable was
                // archived: a "-2" ID or no IDs at all. Either flag routes the message to the
                // unprocessed forward and copy targets instead of the normal ones.
                boolean minusOneFileId = false;
                boolean minusTwoFileId = false;
                boolean bContinueOthers;
                boolean bContinueToDelete;
                boolean bDeleted;
                boolean bForwarded;
                Folder copyMessagesFolder = null;
                Folder copyUnprocessedMessagesFolder = null;

                // Copy folders are prepared once, before the loop, and only when the protocol name
                // contains "imap", which also covers "imaps"; POP3 has no server-side folders to
                // copy into, so copying is skipped there.
                if (sProtocol.contains("imap") && (StringUtils.isNotBlank(sCopyMessagesTo) || StringUtils.isNotBlank(sCopyUnprocessedMessagesTo))) {
                    if (StringUtils.isNotBlank(sCopyMessagesTo)) {
                        copyMessagesFolder = verifyFolder("Poprawnie przetworzone", sCopyMessagesTo, sEmail, additionalOptions);
                    }
                    if (StringUtils.isNotBlank(sCopyUnprocessedMessagesTo)) {
                        copyUnprocessedMessagesFolder = verifyFolder("Blednie przetworzone", sCopyUnprocessedMessagesTo, sEmail, additionalOptions);
                    }
                }

                for (Message message : filteringResult.getSupported()) {
                    // All per-message flags are reset at the top of each iteration so that one
                    // message's outcome never leaks into the next.
                    minusOneFileId = false;
                    minusTwoFileId = false;
                    bForwarded = false;
                    bDeleted = false;
                    bContinueOthers = true;
                    bContinueToDelete = true;

                    // The status starts as the ANALYZING translation and keeps that value when
                    // attachment archiving is disabled, since only the attachment branch below
                    // replaces it.
                    msgStatus = PlusEFakturaTools.getMsgStatusTranslation(MsgStatus.ANALYZING);
                    sTitlePostfix = "";
                    deleteMessage = true;

                    log.info("------> Analizowanie wiadomosci numer: " + counter);
                    clientLog.info("------> Analizowanie wiadomosci numer: " + counter);

                    // A null entry is skipped without a report, but the counter still advances so
                    // later log numbers keep their positions.
                    if (message == null) {
                        log.warn("Wiadomosc numer " + counter + " jest null");
                        counter++;
                        continue;                        
                    }

                    sUID = PlusEFakturaTools.getMessageUID(message);
                    sFromAddress = PlusEFakturaTools.getFrom(message);
                    // The unique message ID is computed once and reused for the SeenMails record,
                    // every archive action and the report row.
                    msgId = PlusEFakturaTools.getUniqueMessageId(message, additionalOptions);

                    try {                        
                        log.info("Zapis wiadomosci do tabeli przeczytanych");
                        // A blank UID or the FORBIDDEN_UID value skips the message entirely: there
                        // is no SeenMails record, no archiving and no report, because the continue
                        // happens before the try block whose finally writes the report.
                        if (StringUtils.isNotBlank(sUID) && !StringUtils.equals(sUID, FORBIDDEN_UID)) {
                            // The read record is written before archiving. Failure paths later
                            // remove it (a "-1" document ID, an IOException, a license exception),
                            // so getMessages does not treat the message as already read on a later
                            // run and it gets another attempt.
                            if (SeenMailsManager.wasRead(sEmail, sUID) == -1) {
                                SeenMails seenMail = new SeenMails();
                                seenMail.setEmail(sEmail);
                                seenMail.setMessageUid(sUID);
                                seenMail.setDateOfRead(dateOfRead);
                                seenMail.setAttachmentMessageId(msgId);
                                SeenMailsManager.save(seenMail);
                            }
                        } else {
                            log.warn("Nie udalo sie odczytac identyfikatora wiadomosci. Pominiecie zapisu do tabeli przeczytanych i analizy wiadomosci");
                            clientLog.warn("Nie udalo sie odczytac identyfikatora wiadomosci. Pominiecie zapisu do tabeli przeczytanych i analizy wiadomosci");
                            continue;
                        }
                    } catch (Exception e) {
                        log.warn("Niepoprawny zapis wiadomosci do tabeli przeczytanych");
                        log.error(e.getMessage(), e);
                    }

                    try {
                        deleteMessage = true;

                        if (StringUtils.equalsIgnoreCase(addAttachmentsToArchive, "TRUE")) {
                            try {
                                addResult = AddAttachmentsToArchiveAction.addAttachmentsToArchive(configFile, sEmail, message, msgId, additionalOptions, license, limitSize);
                                // Each returned ID is checked for the markers "-1" and "-2".
                                // Either marker turns off deletion when DeleteUnprocessedMessages
                                // is set to anything other than TRUE; when that setting is absent,
                                // deleteMessage stays true. Example: IDs ["-2","123"] set
                                // minusTwoFileId, so the message counts as unprocessed even though
                                // one document was archived.
                                if (addResult.getDocIds().size() > 0) {
                                    for (String docID : addResult.getDocIds()) {
                                        if (docID.equalsIgnoreCase("-1")) {
                                            minusOneFileId = true;
                                            if (sDeleteUnprocessedMessages != null && sDeleteUnprocessedMessages.compareToIgnoreCase("TRUE") != 0) {
                                                deleteMessage = false;
                                            }
                                            log.info("Wykryto zalacznik, ktory nie dodal sie poprawnie do archiwum. Usuwanie wiadomosci o identyfikatorze " + sUID + " z przeczytanych");
                                            // Only the "-1" marker drops the read record, so an
                                            // attachment that failed to archive is retried on a
                                            // later run; a "-2" message stays recorded as read.
                                            SeenMailsManager.delete(sUID);
                                        }
                                        if (docID.equalsIgnoreCase("-2")) {
                                            minusTwoFileId = true;
                                            if (sDeleteUnprocessedMessages != null && sDeleteUnprocessedMessages.compareToIgnoreCase("TRUE") != 0) {
                                                deleteMessage = false;
                                            }
                                        }
                                    }
                                    // A status supplied by the action wins. When indexes were
                                    // unmapped, their names are appended after ": " and separated
                                    // by ", ", with the total capped near 250 characters. Before
                                    // each name is added, the code checks whether status plus name
                                    // would reach 250; if so it appends "..." and stops. Example:
                                    // a 240-character status and a 10-character name give 250, so
                                    // the result is the 240 characters plus "...", 243 in all.
                                    if (StringUtils.isNotBlank(addResult.getMsgStatus())) {
                                        msgStatus = addResult.getMsgStatus();
                                        if (addResult.isUnmapped()) {
                                            int iUnmappedSize = addResult.getUnmappedIndexes().size();
                                            int iCounter = 0;
                                            msgStatus = msgStatus.concat(": ");
                                            for (String unmappedIndex : addResult.getUnmappedIndexes()) {
                                                if (msgStatus.concat(unmappedIndex).length() >= 250) {
                                                    msgStatus = msgStatus.concat("...");
                                                    break;
                                                }
                                                msgStatus = msgStatus.concat(unmappedIndex);
                                                if (iCounter != iUnmappedSize - 1) {
                                                    msgStatus = msgStatus.concat(", ");
                                                }
                                                iCounter++;
                                            }
                                        }
                                    } else {
                                        // With no status from the action, a summary is built from
                                        // the counts, for example "attachments: 3, non-invoices:
                                        // 1"; the non-invoice part appears only when that count is
                                        // above zero.
                                        msgStatus = "attachments: " + String.valueOf(addResult.getDocIds().size());
                                        if (addResult.getNonInvoices() > 0) {
                                            msgStatus = msgStatus.concat(", non-invoices: " + addResult.getNonInvoices());
                                        }
                                    }
                                } else {
                                    // An empty ID list is handled like a "-2" marker: the status
                                    // becomes "no attachments" and the message follows the
                                    // unprocessed path.
                                    msgStatus = "no attachments";
                                    minusTwoFileId = true;
                                    if (sDeleteUnprocessedMessages != null && sDeleteUnprocessedMessages.compareToIgnoreCase("TRUE") != 0) {
                                        deleteMessage = false;
                                    }
                                }
                            } catch (IndexesMappingException e) {
                                log.warn("Blad mapowania indeksow. Wstrzymano dodawanie zalacznika do archiwum");
                                msgStatus = "indexes mapping exception";
                                minusOneFileId = true;
                                bContinueOthers = false;
                                if (sDeleteUnprocessedMessages != null && sDeleteUnprocessedMessages.compareToIgnoreCase("TRUE") != 0) {
                                    deleteMessage = false;
                                }
                            }
                        }

                        // Raw-message archiving runs only when the mode is on, its document class
                        // was found at startup, and attachment handling did not hit a mapping
                        // failure.
                        if (bContinueOthers && StringUtils.equalsIgnoreCase(addMailsToArchive, "TRUE") && addMailsDocClass != null) {                            
                            AddEmlToArchiveAction.addEml(message, msgId, additionalOptions, emlDocClassName);
                        }

                        if (bContinueOthers && StringUtils.equalsIgnoreCase(addMailAsPdfToArchive, "TRUE") && addMailAsPdfDocClass != null) { 
                            AddMailAsPdfToArchiveAction.addMailAsPdf(message, msgId, additionalOptions, mailAsPdfDocClassName);
                        }

                        // Chooses forward targets and the subject suffix. Successful messages are
                        // forwarded only when ForwardEmail is TRUE and Addresses is not blank.
                        // Failed messages are forwarded whenever ForwardUnprocessedMessagesTo is
                        // set, with a suffix that says whether the cause was an error or missing
                        // or unaccepted attachments.
                        String emailAddresses = "";
                        bProceedToForward = false;

                        if (!minusOneFileId && !minusTwoFileId) {
                            if (StringUtils.equalsIgnoreCase(sForwardEmail, "TRUE")) {
                                if (StringUtils.isBlank(addressesToForward)) {
                                    log.warn("W pliku konfiguracyjnym modulu Plus E-faktura, sekcji ForwardEmailAction, polu Addresses nie zdefiniowano " 
                                            + "adresow do przeslania wiadomosci");
                                    clientLog.warn("W pliku konfiguracyjnym modulu Plus E-faktura, sekcji ForwardEmailAction, polu Addresses nie zdefiniowano " 
                                            + "adresow do przeslania wiadomosci");
                                } else {
                                    emailAddresses = addressesToForward;
                                    bProceedToForward = true;
                                    sTitlePostfix = " (from: " + sFromAddress + ", uid:" + sUID + " - poprawnie przeanalizowana)";                                    
                                }
                            }
                        } else {
                            if (StringUtils.isNotBlank(sForwardUnprocessedMessagesTo)) {
                                emailAddresses = sForwardUnprocessedMessagesTo;
                                bProceedToForward = true;
                                if (minusOneFileId) {
                                    sTitlePostfix = " (from: " + sFromAddress + ", uid:" + sUID + " - błąd podczas analizowania)";
                                } else if (minusTwoFileId) {
                                    sTitlePostfix = " (from: " + sFromAddress + ", uid:" + sUID + " - zał. o nieakceptowanym rozszerzeniu lub ich brak)";
                                }
                            }
                        }

                        if (bProceedToForward) {                      
                            for (String oneForwardEmail : emailAddresses.split(";")) {                                
                                try {
                                    String[] monkey = oneForwardEmail.split("@");
                                    if (monkey.length == 2) {                            
                                        log.info("Przesylanie wiadomosci numer " + String.valueOf(counter) + " na adres " + oneForwardEmail);

                                        clientLog.info("Przesylanie wiadomosci numer " + String.valueOf(counter) + " na adres " + oneForwardEmail);

                                        bForwarded = ForwardEmailAction.sendMail(sFromAddress, oneForwardEmail, message, forwardConfig, sTitlePostfix, additionalOptions);

                                        if (!bForwarded) {
                                            bContinueToDelete = false;
                                        }
                                    } else {
                                        log.warn("Adres " + oneForwardEmail + " nie posiada znaku @. Sprawdz plik konfiguracyjny modulu" 
                                                + " Plus E-faktura, sekcje ForwardEmailAction, pole Addresses lub sekcje PlusEFakturaConfiguration," 
                                                + " pole ForwardUnprocessedMessagesTo");
                                        clientLog.warn("Adres " + oneForwardEmail + " nie posiada znaku @. Sprawdz plik konfiguracyjny modulu" 
                                                + " Plus E-faktura, sekcje ForwardEmailAction, pole Addresses lub sekcje PlusEFakturaConfiguration," 
                                                + " pole ForwardUnprocessedMessagesTo");
                                        bContinueToDelete = false;
                                    }
                                } catch (Exception e) {
                                    log.error(e.getMessage(), e);
                                    bContinueToDelete = false;
                                }
                            }
                            // bForwarded keeps the result of the last send; it is forced to true
                            // only when no address in the list failed, in which case the report
                            // marks the message as forwarded.
                            if (bContinueToDelete) {
                                bForwarded = true;
                            }
                        }

                        // The copy target follows the outcome: failed messages go to the
                        // unprocessed folder, successful ones to the processed folder. A folder
                        // that verifyFolder could not create, or a copy that fails, blocks
                        // deletion, so a message is never deleted without the requested copy.
                        if ((minusOneFileId || minusTwoFileId) && copyUnprocessedMessagesFolder != null) {
                            if (copyUnprocessedMessagesFolder.exists()) {
                                log.info("Kopiowanie blednie przetworzonej wiadomosci do folderu o nazwie " + sCopyUnprocessedMessagesTo);
                                boolean bMsgCopied = copyMessage(message, copyUnprocessedMessagesFolder, additionalOptions);

                                if (bMsgCopied) {
                                    log.info("Skopiowano wiadomosc");
                                } else {
                                    log.info("Blad podczas kopiowania wiadomosci");
                                    bContinueToDelete = false;                                  
                                }
                            } else {
                                log.info("Folder o nazwie " + sCopyUnprocessedMessagesTo + " nie zostal utworzony. Blokowanie ewentualnego usuwania wiadomosci");
                                bContinueToDelete = false;                              
                            }

                        } else if (!minusOneFileId && !minusTwoFileId && copyMessagesFolder != null) {
                            if (copyMessagesFolder.exists()) {
                                log.info("Kopiowanie poprawnie przetworzonej wiadomosci do folderu o nazwie " + sCopyMessagesTo);
                                boolean bMsgCopied = copyMessage(message, copyMessagesFolder, additionalOptions);

                                if (bMsgCopied) {
                                    log.info("Skopiowano wiadomosc");
                                } else {
                                    log.info("Blad podczas kopiowania wiadomosci");
                                    bContinueToDelete = false;
                                }
                            } else {
                                log.info("Folder o nazwie " + sCopyMessagesTo + " nie zostal utworzony. Blokowanie ewentualnego usuwania wiadomosci");
                                bContinueToDelete = false;
                            }
                        }                        

                        // Deletion needs three things together: every forward and copy step
                        // succeeded, DeleteMessagesAfterRead is TRUE, and deleteMessage was not
                        // cleared by the DeleteUnprocessedMessages rule. removeMessage only sets
                        // the DELETED flag; the actual removal happens when the folder is closed
                        // with expunge at the end.
                        if (bContinueToDelete) {
                            if (sDeleteMessagesAfterRead != null && sDeleteMessagesAfterRead.compareToIgnoreCase("TRUE") == 0) {
                                if (deleteMessage) {
                                    bDeleted = removeMessage(message);

                                    if (bDeleted) {
                                        log.info("Wiadomosc numer " + counter + " usunieta");
                                        clientLog.info("Wiadomosc numer " + counter + " usunieta");
                                    } else {
                                        log.warn("Blad podczas usuwania wiadomosci numer " + counter);
                                        clientLog.warn("Blad podczas usuwania wiadomosci numer " + counter);
                                    }
                                } else {
                                    log.info("Wiadomosc numer " + counter + " nie zostala usunieta");
                                    clientLog.info("Wiadomosc numer " + counter + " nie zostala usunieta");
                                }
                            }                            
                        }
                    } catch (LicenseException e) {
                        SeenMailsManager.delete(sUID);
                        msgStatus = "license limit reached";
                        throw e;
                    } catch (IOException e) {
                        msgStatus = "error";
                        SeenMailsManager.delete(sUID);
                    } catch (Exception e) {
                        msgStatus = "error";
                        log.error(e.getMessage(), e);
                    } finally {
                        // Exactly one report row is saved for each message that reached the
                        // processing try, whatever its outcome; the deleted and forwarded flags
                        // are stored as the string "true" only when set, and a failure to save is
                        // just logged.
                        try {
                            report = new Report();
                            report.setSupplier(sFromAddress);
                            report.setEmailId(msgId);
                            report.setDateOfRead(dateOfRead);
                            report.setStatus(msgStatus);
                            if (bDeleted) {
                                report.setDeleted("true");
                            }
                            if (bForwarded) {
                                report.setForwarded("true");
                            }
                            ReportManager.save(report);
                        } catch (Exception e) {
                            log.warn("Blad podczas generowania raportu dla wiadomosci");
                            clientLog.warn("Blad podczas generowania raportu dla wiadomosci");
                            log.error(e.getMessage(),e);
                        }
                    }
                    counter++;

                }
            } else {
                log.info("Brak akceptowanych wiadomosci do sprawdzenia");
                clientLog.info("Brak akceptowanych wiadomosci do sprawdzenia");
            }

            // Messages rejected by the supplier filter get their own pass: they are recorded as
            // read, then optionally forwarded, copied and deleted, and always reported with status
            // "unsupported".
            if (CollectionUtils.isNotEmpty(filteringResult.getUnsupported())) {
                log.info("Wystepuja odfiltrowane wiadomosci");

                String sCheckSupplier = configFile.getStringProperty("PlusEFakturaConfiguration", "CheckSupplier");
                String sForwardUnsupportedMessagesTo = configFile.getStringProperty("PlusEFakturaConfiguration", "ForwardUnsupportedMessagesTo");
                String[] forwardAddresses;
                String[] forwardAddressesTab = null;
                String sDeleteUnsupportedMessages = configFile.getStringProperty("PlusEFakturaConfiguration", "DeleteUnsupportedMessages");
 
                boolean bForwardUnsupported = false;
                boolean bDeleteUnsupported = false;
                boolean bContinueToDelete;

                // Forwarding and deleting unsupported messages require CheckSupplier to be TRUE,
                // even though the filter has already separated them; the address list is split on
                // ";" once for all messages.
                if (StringUtils.equalsIgnoreCase(sCheckSupplier, "TRUE") && StringUtils.isNotBlank(sForwardUnsupportedMessagesTo)) {
                    forwardAddressesTab = sForwardUnsupportedMessagesTo.split(";");
                    bForwardUnsupported = true;
                }

                if (StringUtils.equalsIgnoreCase(sCheckSupplier, "TRUE") && StringUtils.equalsIgnoreCase(sDeleteUnsupportedMessages, "TRUE")) {
                    bDeleteUnsupported = true;
                }

                String sCopyUnsupportedMessagesTo = additionalOptions.getCopyUnsupportedMessagesTo();
                Folder copyUnsupportedMessagesFolder = null;

                if (sProtocol.contains("imap") && StringUtils.isNotBlank(sCopyUnsupportedMessagesTo)) {
                    copyUnsupportedMessagesFolder = verifyFolder("Nieakceptowane", sCopyUnsupportedMessagesTo, sEmail, additionalOptions);    
                }

                counter = 1;

                for (Message message : filteringResult.getUnsupported()) { 
                    boolean bForwarded = false;
                    boolean bDeleted = false;
                    bContinueToDelete = true;

                    String sUID = PlusEFakturaTools.getMessageUID(message);
                    String sFromAddress = PlusEFakturaTools.getFrom(message);

                    try {                        
                        log.info("Zapis wiadomosci do tabeli przeczytanych");
                        // Unlike the supported loop, a blank UID here only skips the read record,
                        // and the FORBIDDEN_UID value is not excluded. No message ID is stored on
                        // the record either.
                        if (StringUtils.isNotBlank(sUID)) {
                            if (SeenMailsManager.wasRead(sEmail, sUID) == -1) {
                                SeenMails seenMail = new SeenMails();
                                seenMail.setEmail(sEmail);
                                seenMail.setMessageUid(sUID);
                                seenMail.setDateOfRead(dateOfRead);
                                SeenMailsManager.save(seenMail);
                            }
                        } else {
                            log.warn("Nie udalo sie odczytac identyfikatora wiadomosci. Pominiecie zapisu do tabeli przeczytanych");
                            clientLog.warn("Nie udalo sie odczytac identyfikatora wiadomosci. Pominiecie zapisu do tabeli przeczytanych");
                        }
                    } catch (Exception e) {
                        log.warn("Niepoprawny zapis wiadomosci do tabeli przeczytanych");
                        log.error(e.getMessage(), e);
                    }

                    try {
                        // Sends are not wrapped per address here, so an exception from sendMail
                        // leaves this try at once, skipping the copy and delete steps for this
                        // message; the report is still written by the finally block.
                        if (bForwardUnsupported) {       

                            forwardAddresses = forwardAddressesTab;

                            for (String oneForwardEmail : forwardAddresses) {
                                String[] monkey = oneForwardEmail.split("@");
                                if (monkey.length == 2) {                            
                                    log.info("Przesylanie wiadomosci numer " + counter + " odrzuconej podczas filtrowania na adres " + oneForwardEmail);

                                    clientLog.info("Przesylanie wiadomosci numer " + counter + " odrzuconej podczas filtrowania na adres " + oneForwardEmail);

                                    String sTitlePostfix = " (from: " + sFromAddress + ", uid:" + sUID + " - nieakceptowany dostawca)";

                                    bForwarded = ForwardEmailAction.sendMail(sFromAddress, oneForwardEmail, message, forwardConfig, sTitlePostfix, additionalOptions);

                                    if (!bForwarded) {
                                        bContinueToDelete = false;
                                    }
                                } else {
                                    log.warn("Adres " + oneForwardEmail + " nie posiada znaku @. Sprawdz plik konfiguracyjny modulu" 
                                            + " Plus E-faktura, sekcje ForwardEmailAction, pole Addresses. Blokada usuwania wiadomosci odrzuconych podczas filtrowania");
                                    clientLog.warn("Adres " + oneForwardEmail + " nie posiada znaku @. Sprawdz plik konfiguracyjny modulu" 
                                            + " Plus E-faktura, sekcje ForwardEmailAction, pole Addresses. Blokada usuwania wiadomosci odrzuconych podczas filtrowania");
                                    bContinueToDelete = false;
                                }
                            }

                            if (bContinueToDelete) {
                                bForwarded = true;
                            }
                        }

                        // The copy folder was verified once before the loop; if it does not exist
                        // or the copy fails, deletion of this message is blocked.
                        if (copyUnsupportedMessagesFolder != null) {
                            if (copyUnsupportedMessagesFolder.exists()) {
                                
                                log.info("Kopiowanie nieakceptowanej wiadomosci do folderu o nazwie " + sCopyUnsupportedMessagesTo);
                                boolean bMsgCopied = copyMessage(message, copyUnsupportedMessagesFolder, additionalOptions);

                                if (bMsgCopied) {
                                    log.info("Skopiowano wiadomosc");
                                } else {
                                    log.info("Blad podczas kopiowania wiadomosci");
                                    bContinueToDelete = false;
                                }
                            } else {
                                log.info("Folder o nazwie " + sCopyUnsupportedMessagesTo + " nie zostal utworzony. Blokowanie ewentualnego usuwania wiadomosci");
                                bContinueToDelete = false;
                            }
                        }
                        
                        // An unsupported message is flagged deleted only when
                        // DeleteUnsupportedMessages applies and no forward or copy step failed;
                        // bDeleted records whether the flag was actually set.
                        if (bDeleteUnsupported && bContinueToDelete) {                           
                            boolean res = removeMessage(message);
                            if (res) {
                                log.info("Odrzucona podczas filtrowania wiadomosc numer " + counter + " usunieta");
                                clientLog.info("Odrzucona podczas filtrowania wiadomosc numer " + counter + " usunieta");
                                bDeleted = true;
                            } else {
                                log.warn("Blad podczas usuwania wiadomosci numer " + counter + " odrzuconej podczas filtrowania");
                                clientLog.warn("Blad podczas usuwania wiadomosci numer " + counter + " odrzuconej podczas filtrowania");
                            }
                        }

                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    } finally {
                        try {
                            report = new Report();
                            report.setSupplier(sFromAddress);
                            // The message ID for the report is computed here, inside the finally
                            // block, because this loop never computed one earlier.
                            report.setEmailId(PlusEFakturaTools.getUniqueMessageId(message, additionalOptions));
                            report.setDateOfRead(dateOfRead);
                            report.setStatus("unsupported");
                            if (bForwarded) {
                                report.setForwarded("true");
                            }
                            if (bDeleted) {
                                report.setDeleted("true");
                            }
                            ReportManager.save(report);
                        } catch (Exception e) {
                            log.warn("Blad podczas generowania raportu dla odfiltrowanej wiadomosci");
                            clientLog.warn("Blad podczas generowania raportu dla odfiltrowanej wiadomosci");
                            log.error(e.getMessage(),e);
                        }
                    }

                    counter++;
                } 
            } else {
                log.info("Brak wiadomosci odrzuconych podczas filtrowania");
                clientLog.info("Brak wiadomosci odrzuconych podczas filtrowania");
            }
            
        } catch (PlusEFakturaException e) {
            log.warn(e.getMessage());
            clientLog.warn(e.getMessage());
        } catch (LicenseException e) {
            throw e;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            if (additionalOptions != null) {
                Store store = additionalOptions.getStore();
                Folder folder = additionalOptions.getFolder();

                try {
                    if (folder != null && folder.isOpen()) {
                        folder.close(true);
                        log.info("Polaczenie z folderem skrzynki pocztowej zamkniete");
                    }                   
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                } finally {
                    try {
                        if (store != null) {
                            store.close();
                            log.info("Polaczenie ze skrzynka mailowa " + sEmail + " zamkniete");

                            clientLog.info("Polaczenie ze skrzynka mailowa " + sEmail + " zamkniete");
                        }
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }

        }
    }

    /**
     * Called by JavaMail through the Session that getMessages creates with this object as its
     * authenticator; it returns whatever credentials the last getMessages call set.
     */
    @Override
    public PasswordAuthentication getPasswordAuthentication() {
        log.trace("********** getPasswordAuthentication() **********");

        return authentication;
    }

    /**
     * Connects to the mailbox and returns its messages. The protocol name, SSL socket factory,
     * port, timeouts and login options become JavaMail properties; the store connects and the
     * folder opens read-write, and both are saved in additionalOptions for later copying, deletion
     * and closing. With CheckOnlyUnseenMessages TRUE, only messages whose UID is not yet recorded
     * in SeenMails for this address are returned; otherwise every message is. Any exception, or a
     * store that does not report being connected, yields an empty list.
     */
    private List<Message> getMessages(String sEmail, String sUser, String sPassword, int iIncomingPort, String sMailServer, 
            String sProtocol, String sSSL, String sStartTLS, String sNTLM, String sRecentMode, String sImapPartialFetch, 
            String sMailboxFolder, AdditionalOptions additionalOptions) {

        log.trace("********** getMessages(sEmail=" + sEmail + ", sUser=" + sUser + ", sPassword, iIncomingPort="
                + String.valueOf(iIncomingPort) + ", mailServer=" + sMailServer + ", sProtocol="
                + sProtocol + ", sSSL=" + sSSL + ", sStartTLS=" + sStartTLS + ", sNTLM=" + sNTLM + 
                ", sRecentMode=" + sRecentMode + ", sImapPartialFetch=" + sImapPartialFetch + 
                ", sMailboxFolder=" + sMailboxFolder + ", AdditionalOptions) ******************");

        Message msg[] = null;
        Session session = null;
        URLName url = null;
        Object o = null;
        Folder folder = null; 
        
        try {
            // These are JVM-wide system properties, so the lenient MIME boundary and base64
            // parsing also applies to any other JavaMail use in the same process.
            System.setProperty("mail.mime.multipart.ignoreexistingboundaryparameter", "true");
            System.setProperty("mail.mime.base64.ignoreerrors", "true");

            Properties props = new Properties();
            // With SSL on, an "s" is appended unless already present, so "imap" becomes "imaps"
            // and "pop3" becomes "pop3s"; every property key below is built from the adjusted
            // name, for example "mail.imaps.port".
            if (StringUtils.equalsIgnoreCase(sSSL, "TRUE")) {
                if (!sProtocol.endsWith("s")) {
                    sProtocol = sProtocol + "s";
                }
                props.put("mail." + sProtocol + ".socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            } else {
                props.put("mail." + sProtocol + ".socketFactory.class", "javax.net.SocketFactory");
            }

            // In recent mode the login is prefixed with "recent:"; the prefixed value is used for
            // the credentials, the user property and the URL alike.
            if (StringUtils.equalsIgnoreCase(sRecentMode, "TRUE")) {
                sUser = "recent:" + sUser;
            }

            log.info("Pobieranie wiadomosci ze skrzynki mailowej " + sEmail + " za pomoca protokolu " + sProtocol);
            clientLog.info("Pobieranie wiadomosci ze skrzynki mailowej " + sEmail + " za pomoca protokolu " + sProtocol);

            // credentials returned by getPasswordAuthentication()
            authentication = new PasswordAuthentication(sUser, sPassword);

            props.put("mail.store.protocol", sProtocol);

            props.put("mail." + sProtocol + ".port", iIncomingPort);
            props.put("mail." + sProtocol + ".socketFactory.port", iIncomingPort);
            props.put("mail." + sProtocol + ".user", sUser);

            props.put("mail." + sProtocol + ".starttls.enable", sStartTLS);

            // The same timeout constant is used for both connecting and socket reads.
            props.put("mail." + sProtocol + ".connectiontimeout", Constants.CONNECT_TIMEOUT);
            props.put("mail." + sProtocol + ".timeout", Constants.CONNECT_TIMEOUT);

            // NTLM: disable plain authentication
            if (StringUtils.equalsIgnoreCase(sNTLM, "TRUE")) {
                props.put("mail." + sProtocol + ".auth.plain.disable", "true");
            }

            // Checked with contains, so the POP3 RSET-before-QUIT option is set for both "pop3"
            // and "pop3s".
            if (sProtocol.contains("pop3")) {
                props.put("mail." + sProtocol + ".rsetbeforequit", "true");
            }

            props.put("mail.mime.multipart.ignoreexistingboundaryparameter", "true");
            props.put("mail.imap.partialfetch", sImapPartialFetch.toLowerCase());

            // The URL carries the same user and password as the authenticator and names no folder;
            // the folder is chosen later from sMailboxFolder.
            url = new URLName(sProtocol, sMailServer, iIncomingPort, "", sUser, sPassword);

            session = Session.getInstance(props, this);
            session.setDebug(false);

            // Over SSL the server certificate is installed first, and then the SSL store class
            // matching the adjusted protocol name is built directly; without SSL the Session picks
            // the store from the URL's protocol.
            if (StringUtils.equalsIgnoreCase(sSSL, "TRUE")) {
                log.info("Logowanie za pomoca SSL");
                clientLog.info("Logowanie za pomoca SSL");
                // installing certificate for ssl conection
                CertInstallation.installCert(sMailServer, iIncomingPort, "changeit");

                if (sProtocol.compareTo("pop3s") == 0) {
                    o = new POP3SSLStore(session, url);
                } else if (sProtocol.compareTo("imaps") == 0) {
                    o = new IMAPSSLStore(session, url);
                }
            } else {
                o = session.getStore(url);
            }

            ((Store)o).connect();
            if (!((Store) o).isConnected()) {
                log.warn("Nie polaczono ze skrzynka " + sEmail);
                return new ArrayList<Message>();
            }
            log.info("Polaczono ze skrzynka " + sEmail);

            // Store and folder are saved in additionalOptions before the folder is opened, so
            // checkMailbox's cleanup can close them even if opening or reading fails.
            folder = ((Store)o).getFolder(sMailboxFolder);
            
            additionalOptions.setStore((Store)o);
            additionalOptions.setFolder(folder);
            
            if (!folder.isOpen()) {
                // Read-write access is needed because messages in this folder later get the
                // DELETED flag and are expunged when the folder closes.
                folder.open(Folder.READ_WRITE);
            }
            msg = folder.getMessages();

            List<Message> unreadMessages = new ArrayList<Message>();
            if (ArrayUtils.isNotEmpty(msg)) {
                log.info("Ilosc wiadomosci pobranych ze skrzynki: " + msg.length);
                Set<SeenMails> readUids = SeenMailsManager.getReadMessages();
                for (Message message: msg) {
                    String messageUid = PlusEFakturaTools.getMessageUID(message);
                    SeenMails mock = new SeenMails();
                    mock.setEmail(sEmail);
                    mock.setMessageUid(messageUid);
                    log.debug("Sprawdzanie przeczytanej wiadomosci dla adresu e-mail " + sEmail + " i UID " + messageUid);
                    if (StringUtils.isNotBlank(messageUid) && !readUids.contains(mock)) {
                        unreadMessages.add(message);
                    }
                }
            }
            
            // Both branches return the same unread list and differ only in the log line; the full
            // message array is returned only when this setting is not TRUE.
            if (StringUtils.equalsIgnoreCase(additionalOptions.getCheckOnlyUnseenMessage(), "TRUE")) {
                if (unreadMessages.isEmpty()) {
                    log.info("Brak nieprzeczytanych wiadomosci");
                    clientLog.info("Brak nieprzeczytanych wiadomosci");
                    return unreadMessages;
                } else {
                    log.info("Zwracam tylko nieprzeczytane wiadomosci");
                    clientLog.info("Zwracam tylko nieprzeczytane wiadomosci");
                    return unreadMessages;
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new ArrayList<Message>();
        }
        // Wraps the fetched array as a fixed-size list in mailbox order, including messages
        // already recorded as read and those with a blank UID.
        return Arrays.asList(msg);
    }

    /**
     * Only sets the DELETED flag on the message; the message is removed later, when checkMailbox
     * closes the folder with expunge. It returns false, after logging, when setting the flag
     * throws.
     */
    private boolean removeMessage(Message message) {
        log.trace("********** removeMessage(Message) **************");

        try {
            message.setFlag(Flags.Flag.DELETED, true);
            return true;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Looks up or creates a target folder for copies, first under the store's default folder. If
     * creating it there fails, the lookup retries under the currently open folder, or under the
     * store directly when that lookup throws, and tries to create it again. The returned folder
     * may still not exist, so callers check exists(); the result is null if an error occurs before
     * the first lookup.
     */
    public Folder verifyFolder(String sWhichMessages, String sFolder, String sEmail, AdditionalOptions additionalOptions) {
        log.trace("************ verifyFolder(sWhichMessages=" + sWhichMessages + ", sFolder=" + sFolder + ", sEmail=" + sEmail + ") ************");

        Folder newFolder = null;
        Store store = null;
        Folder folder = null;

        try {
            log.info(sWhichMessages + " wiadomosci maja zostac skopiowane do folderu o nazwie " + sFolder + ". Weryfikacja folderu");
            
            store = additionalOptions.getStore();
            folder = additionalOptions.getFolder();
                        
            newFolder = store.getDefaultFolder().getFolder(sFolder);

            if (!newFolder.exists()) {
                
                log.info("Folder o nazwie " + sFolder + " nie istnieje na skrzynce mailowej o adresie " + sEmail);
                // create reports failure through its return value here, which triggers the
                // fallback lookup instead of giving up.
                boolean bCreated = newFolder.create(Folder.HOLDS_MESSAGES);
                if (!bCreated) {
                    try {
                        newFolder =  folder.getFolder(sFolder);
                    } catch (Exception e) {
                        newFolder = store.getFolder(sFolder);
                    }
                    
                    if (!newFolder.exists()) {
                        bCreated = newFolder.create(Folder.HOLDS_MESSAGES);
                        if (bCreated) {
                            log.info("Stworzono folder o nazwie " + sFolder);
                        } else {
                            log.info("Nie udalo sie stworzyc folderu o nazwie " + sFolder);
                        }
                    } else {
                        log.info("Folder o nazwie " + sFolder + " istnieje juz na skrzynce mailowej o adresie " + sEmail);
                    }                    
                } else {
                    log.info("Stworzono folder o nazwie " + sFolder);
                }
            } else {
                log.info("Folder o nazwie " + sFolder + " istnieje juz na skrzynce mailowej o adresie " + sEmail);
            }         
            
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } 
        return newFolder;
    }

    /**
     * Copies one message from the open mailbox folder kept in additionalOptions into the target
     * folder, so it needs the folder opened by getMessages. It returns false, after logging, on
     * any failure; callers use that result to block deletion.
     */
    public static boolean copyMessage(Message message, Folder toFolder, AdditionalOptions additionalOptions) {               
        log.trace("************ copyMessage(Message, Folder) ************");

        boolean bResult = false;
        Folder folder = null; 
         
        try {
            folder = additionalOptions.getFolder();
            Message[] messages = new Message[] {message};
            folder.copyMessages(messages, toFolder);
            bResult = true;            
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } 
        return bResult;
    }
    
    /**
     * Ensures the database sequence used for message IDs exists: any row returned by the
     * database-specific existence query counts as existing, and otherwise the create statement is
     * run as a one-item batch. Errors are logged and rethrown, which makes checkMailbox stop
     * before reading mail.
     */
    private void createSequenceForMessageId() throws Exception {
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;
        
        try {           
            String sequenceExistanceQuery = NativeDatabase.getImplementation().getSequenceExistsQuery("pm_efakt_mailid_seq");
            boolean sequenceExists = false;
            connection = DBUtils.connectToDB();
            statement = connection.createStatement();
            resultSet = statement.executeQuery(sequenceExistanceQuery);
            while (resultSet.next()) {
                sequenceExists = true;
            }
            if (!sequenceExists) {
                String sequenceCreationQuery = NativeDatabase.getImplementation().getCreateSequenceQuery("pm_efakt_mailid_seq", 1, 1);
                statement.addBatch(sequenceCreationQuery);
                statement.executeBatch();
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw e;
        } finally {
            try {
                if (statement != null && !statement.isClosed()) {
                    statement.close();
                }
                DBUtils.closeConnection(connection);
            } catch (Exception e2) {
                log.error(e2.getMessage(), e2);
            }
        }
    }
    
    /**
     * Returns one message for each input, in the same order. A message whose sender header cannot
     * be read is replaced by a copy built with the MimeMessage copy constructor, which parses the
     * message again from its content. When copying is impossible or the message is not a
     * MimeMessage, the original is kept, so the count never changes.
     */
    private List<Message> testMessages(List<Message> messages) {
        List<Message> tested = new ArrayList<Message>();

        for (Message message: messages) {
            try {
                message.getFrom();
                tested.add(message);
            } catch (MessagingException e) {
                if (message instanceof MimeMessage) {
                    try {
                        Message copy = new MimeMessage((MimeMessage) message);
                        tested.add(copy);
                    } catch (MessagingException e1) {
                        tested.add(message);
                    }
                } else {
                    tested.add(message);
                }
            }
        }
            
        return tested;
    }
}
