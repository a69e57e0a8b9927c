/*
 * Holds the options for one mail-processing setup, plus a few live objects and flags that change
 * as each message is handled. Most options are strings. Their setters turn blank input (null,
 * empty or whitespace only) into a fixed default: "FALSE", "TRUE", "", "admin", "CONTINUE", or the
 * TMP environment variable. The mailbox, template and converter options and the runtime members
 * are stored exactly as given. A field stays null until one of its setters runs, so callers must
 * run the setters before relying on any getter.
 */
package com.talrarex.PlusEFaktura.util;

import javax.mail.Folder;
import javax.mail.Store;

import org.apache.commons.lang3.StringUtils;

/**
 * A single mutable bean with no constructor and no default field values. Defaults come only from
 * the defaulting setters, so a getter read before its setter returns null, not the default.
 * Configuration and per-message state such as the store, folder, current message id and
 * last-attachment flag live side by side in the same instance.
 */
public class AdditionalOptions {
    
    /**
     * Set from the TMP environment variable when the configured value is blank. If TMP is
     * undefined, System.getenv returns null and this stays null.
     */
    private String dirPathForTempFile;
    /**
     * The yes/no options here and below are kept as text, not booleans. Their setters fill in
     * "FALSE" on blank input, except the two add-as-new-version options, which default to "TRUE".
     */
    private String deleteTemporaryFile;
    private String deleteMessagesAfterRead;
    private String checkOnlyUnseenMessage;
    /**
     * A semicolon-separated list whose head, once the setter has run, is always
     * PDF;APPLICATION/PDF;SIG, with any configured entries after it.
     */
    private String acceptableExts;
    private String ignoredExts;
    private String addFileAsNewVerForAttachment;
    private String addFileAsNewVerForMail;
    private String docClassName;
    private String differentDocClasses;
    /**
     * Each ...ToIndex... option below becomes "" on blank input through its defaulting setter.
     * After configuration, an empty string rather than null marks an option that was left out. The
     * mailbox options are the exception, since their setters store input unchanged.
     */
    private String emailToIndexForAttachment;
    private String emailToIndexForNonInvoiceAttachment;
    private String emailToIndexForMail;
    private String emailToIndexForMailAsPdf;
    private String dateToIndexForAttachment;
    private String dateToIndexForNonInvoiceAttachment;
    private String dateToIndexForMail;
    private String subjectToIndexForAttachment;
    private String subjectToIndexForNonInvoiceAttachment;
    private String subjectToIndexForMail;
    private String contentToIndexForAttachment;
    private String contentToIndexForNonInvoiceAttachment;
    private String contentToIndexForMail;
    /**
     * Written by both setAttachmentNameToIndexForAttachment and setAttachmentNameToIndex, so
     * whichever runs last decides the value.
     */
    private String attachmentNameToIndex;
    private String nonInvoiceAttachmentNameToIndex;
    /**
     * Written by both setFileNameToIndexForMail and setFileNameToIndex, so the last call wins.
     */
    private String fileNameToIndex;
    private String extensionToIndexForAttachment;
    private String extensionToIndexForNonInvoiceAttachment;
    private String extensionToIndexForMail;
    private String messageIdToIndexForAttachment;
    private String messageIdToIndexForNonInvoiceAttachment;
    private String messageIdToIndexForMail;
    private String messageIdToIndexForMailAsPdf;
    /**
     * These four mailbox options have plain setters with no blank check, so they can hold null, ""
     * or whitespace exactly as passed.
     */
    private String mailboxToIndexForAttachment;
    private String mailboxToIndexForNonInvoiceAttachment;
    private String mailboxToIndexForMail;
    private String mailboxToIndexForMailAsPdf;
    private String deleteUnprocessedMessages;
    private String forwardUnprocessedMessagesTo;
    private String forwardEmail;
    private String administrationUserLogin;
    private String checkSupplier;
    private String classNameWithPackage;
    private String indexesMappingException;
    private String copyMessagesTo;
    private String copyUnprocessedMessagesTo;
    private String copyUnsupportedMessagesTo;
    private String useSequenceAsMessageIdGenerator;
    /**
     * Both mail-as-PDF options are stored without defaulting and stay null unless set.
     */
    private String mailAsPdfTemplatePath;
    private String mailAsPdfDocxToPdfConverterType;
    /**
     * Live javax.mail session objects rather than configuration, carried here so code holding this
     * instance can reach the open store and folder.
     */
    private Store store;
    private Folder folder;
    /**
     * A primitive boolean, so it reads false until set.
     */
    private boolean lastAttachmentInMail;
    private String currentMessageId;
    private String nonInvoiceAttachmentProcessorClass;
    private String mailboxAddress;
    private String swapEmailsForTemplateRetrieval;
    
    
    /**
     * StringUtils.isNotBlank rejects null, "" and whitespace-only text. For example, "  " falls
     * back to the TMP variable, while "/data/tmp" is kept.
     */
    public void setDirPathForTempFile(String value) {
        if (StringUtils.isNotBlank(value)) 
            dirPathForTempFile = value;
        else 
            dirPathForTempFile = System.getenv("TMP");
    }
    
    /**
     * Blank input becomes the literal text "FALSE". Any non-blank text, including "no" or "false",
     * is stored unchanged with no case change or validation.
     */
    public void setDeleteTemporaryFile(String value) {
        if (StringUtils.isNotBlank(value)) 
            deleteTemporaryFile = value;
        else 
            deleteTemporaryFile = "FALSE";
    }
    
    public void setDeleteMessagesAfterRead(String value) {
        if (StringUtils.isNotBlank(value)) 
            deleteMessagesAfterRead = value;
        else 
            deleteMessagesAfterRead = "FALSE";
    }
    
    public void setCheckOnlyUnseenMessage(String value) {
        if (StringUtils.isNotBlank(value)) 
            checkOnlyUnseenMessage = value;
        else 
            checkOnlyUnseenMessage = "FALSE";
    }
    
    /**
     * The fixed entries are always put first. "XML;TXT" becomes "PDF;APPLICATION/PDF;SIG;XML;TXT",
     * and blank input gives "PDF;APPLICATION/PDF;SIG" with no trailing semicolon. Input is not
     * upper-cased or de-duplicated, so "PDF" yields "PDF;APPLICATION/PDF;SIG;PDF".
     */
    public void setAcceptableExts(String value) {
        if (StringUtils.isNotBlank(value)) 
            acceptableExts = "PDF;APPLICATION/PDF;SIG;"+value;
        else 
            acceptableExts = "PDF;APPLICATION/PDF;SIG";
    }
    
    /**
     * Blank input gives an empty string, so after this call the list is never null.
     */
    public void setIgnoredExts(String value) {
        if (StringUtils.isNotBlank(value)) 
            ignoredExts = value;
        else 
            ignoredExts = "";
    }
    
    /**
     * Unlike most flags here, blank input turns this on by setting "TRUE". The mail variant below
     * does the same.
     */
    public void setAddFileAsNewVerForAttachment(String value) {
        if (StringUtils.isNotBlank(value)) 
            addFileAsNewVerForAttachment = value;
        else 
            addFileAsNewVerForAttachment = "TRUE";
    }
    
    public void setAddFileAsNewVerForMail(String value) {
        if (StringUtils.isNotBlank(value)) 
            addFileAsNewVerForMail = value;
        else 
            addFileAsNewVerForMail = "TRUE";
    }
    
    /**
     * Blank becomes "", so a caller can test for emptiness instead of null once this has run.
     */
    public void setDocClassName(String value) {
        if (StringUtils.isNotBlank(value)) 
            docClassName = value;
        else 
            docClassName = "";
    }
    
    public void setDifferentDocClasses(String value) {
        if (StringUtils.isNotBlank(value)) 
            differentDocClasses = value;
        else 
            differentDocClasses = "";
    }
    
    public void setEmailToIndexForAttachment(String value) {
        if (StringUtils.isNotBlank(value)) 
            emailToIndexForAttachment = value;
        else 
            emailToIndexForAttachment = "";
    }
    
    public void setEmailToIndexForNonInvoiceAttachment(String value) {
        if (StringUtils.isNotBlank(value)) 
            emailToIndexForNonInvoiceAttachment = value;
        else 
            emailToIndexForNonInvoiceAttachment = "";
    }
    
    public void setEmailToIndexForMail(String value) {
        if (StringUtils.isNotBlank(value)) 
            emailToIndexForMail = value;
        else 
            emailToIndexForMail = "";
    }

    public void setEmailToIndexForMailAsPdf(String value) {
        if (StringUtils.isNotBlank(value))
            emailToIndexForMailAsPdf = value;
        else
            emailToIndexForMailAsPdf = "";
    }

    public void setDateToIndexForAttachment(String value) {
        if (StringUtils.isNotBlank(value)) 
            dateToIndexForAttachment = value;
        else 
            dateToIndexForAttachment = "";
    }
    
    public void setDateToIndexForNonInvoiceAttachment(String value) {
        if (StringUtils.isNotBlank(value)) 
            dateToIndexForNonInvoiceAttachment = value;
        else 
            dateToIndexForNonInvoiceAttachment = "";
    }
    
    public void setDateToIndexForMail(String value) {
        if (StringUtils.isNotBlank(value)) 
            dateToIndexForMail = value;
        else 
            dateToIndexForMail = "";
    }
    
    public void setSubjectToIndexForAttachment(String value) {
        if (StringUtils.isNotBlank(value)) 
            subjectToIndexForAttachment = value;
        else 
            subjectToIndexForAttachment = "";
    }
    
    public void setSubjectToIndexForNonInvoiceAttachment(String value) {
        if (StringUtils.isNotBlank(value)) 
            subjectToIndexForNonInvoiceAttachment = value;
        else 
            subjectToIndexForNonInvoiceAttachment = "";
    }
    
    public void setSubjectToIndexForMail(String value) {
        if (StringUtils.isNotBlank(value)) 
            subjectToIndexForMail = value;
        else 
            subjectToIndexForMail = "";
    }
    
    public void setContentToIndexForAttachment(String value) {
        if (StringUtils.isNotBlank(value)) 
            contentToIndexForAttachment = value;
        else 
            contentToIndexForAttachment = "";
    }

    public void setContentToIndexForNonInvoiceAttachment(String value) {
        if (StringUtils.isNotBlank(value)) 
            contentToIndexForNonInvoiceAttachment = value;
        else 
            contentToIndexForNonInvoiceAttachment = "";
    }
    
    public void setContentToIndexForMail(String value) {
        if (StringUtils.isNotBlank(value)) 
            contentToIndexForMail = value;
        else 
            contentToIndexForMail = "";
    }

    /**
     * Despite its name, this writes the shared attachmentNameToIndex field. A later
     * setAttachmentNameToIndex call, which skips the blank check, can overwrite it with null or
     * whitespace.
     */
    public void setAttachmentNameToIndexForAttachment(String value) {
        if (StringUtils.isNotBlank(value)) 
            attachmentNameToIndex = value;
        else 
            attachmentNameToIndex = "";
    }
    
    /**
     * Blank input becomes "". This field has no second setter, unlike attachmentNameToIndex.
     */
    public void setNonInvoiceAttachmentNameToIndexForAttachment(String value) {
        if (StringUtils.isNotBlank(value)) 
            nonInvoiceAttachmentNameToIndex = value;
        else 
            nonInvoiceAttachmentNameToIndex = "";
    }
    

    /**
     * This writes the same fileNameToIndex field as setFileNameToIndex. Only this path turns blank
     * input into "".
     */
    public void setFileNameToIndexForMail(String value) {
        if (StringUtils.isNotBlank(value)) 
            fileNameToIndex = value;
        else 
            fileNameToIndex = "";
    }

    public void setExtensionToIndexForAttachment(String value) {
        if (StringUtils.isNotBlank(value)) 
            extensionToIndexForAttachment = value;
        else 
            extensionToIndexForAttachment = "";
    }
    
    public void setExtensionToIndexForNonInvoiceAttachment(String value) {
        if (StringUtils.isNotBlank(value)) 
            extensionToIndexForNonInvoiceAttachment = value;
        else 
            extensionToIndexForNonInvoiceAttachment = "";
    }
    
    public void setExtensionToIndexForMail(String value) {
        if (StringUtils.isNotBlank(value)) 
            extensionToIndexForMail = value;
        else 
            extensionToIndexForMail = "";
    }

    /**
     * The message-id options follow the same blank-to-empty rule as the other index options.
     */
    public void setMessageIdToIndexForAttachment(String value) {
        if (StringUtils.isNotBlank(value)) 
            messageIdToIndexForAttachment = value;
        else 
            messageIdToIndexForAttachment = "";
    }
    
    public void setMessageIdToIndexForNonInvoiceAttachment(String value) {
        if (StringUtils.isNotBlank(value)) 
            messageIdToIndexForNonInvoiceAttachment = value;
        else 
            messageIdToIndexForNonInvoiceAttachment = "";
    }
    
    public void setMessageIdToIndexForMail(String value) {
        if (StringUtils.isNotBlank(value)) 
            messageIdToIndexForMail = value;
        else 
            messageIdToIndexForMail = "";
    }
    
    public void setMessageIdToIndexForMailAsPdf(String value) {
        if (StringUtils.isNotBlank(value))
            messageIdToIndexForMailAsPdf = value;
        else
            messageIdToIndexForMailAsPdf = "";
    }

    /**
     * Defaults to "FALSE" on blank input, matching the other delete flags.
     */
    public void setDeleteUnprocessedMessages(String value) {
        if (StringUtils.isNotBlank(value)) 
            deleteUnprocessedMessages = value;
        else 
            deleteUnprocessedMessages = "FALSE";
    }
    
    /**
     * Blank input becomes "", so an empty result means no forward target was configured.
     */
    public void setForwardUnprocessedMessagesTo(String value) {
        if (StringUtils.isNotBlank(value)) 
            forwardUnprocessedMessagesTo = value;
        else 
            forwardUnprocessedMessagesTo = "";
    }
    
    public void setForwardEmail(String value) {
        if (StringUtils.isNotBlank(value)) 
            forwardEmail = value;
        else 
            forwardEmail = "FALSE";
    }

    public void setCheckSupplier(String value) {
        if (StringUtils.isNotBlank(value)) 
            checkSupplier = value;
        else 
            checkSupplier = "FALSE";
    }
    
    /**
     * Blank input falls back to the login "admin".
     */
    public void setAdministrationUserLogin(String value) {
        if (StringUtils.isNotBlank(value)) 
            administrationUserLogin = value;
        else 
            administrationUserLogin = "admin";
    }
    
    public void setClassNameWithPackage(String value) {
        if (StringUtils.isNotBlank(value)) 
            classNameWithPackage = value;
        else 
            classNameWithPackage = "";
    }
    
    /**
     * Blank input falls back to "CONTINUE". Other text is kept without checking it against any
     * known value.
     */
    public void setIndexesMappingException(String value) {
        if (StringUtils.isNotBlank(value)) 
            indexesMappingException = value;
        else 
            indexesMappingException = "CONTINUE";
    }
    
    /**
     * The three copy targets all default to "" on blank input.
     */
    public void setCopyMessagesTo(String value) {
        if (StringUtils.isNotBlank(value)) 
            copyMessagesTo = value;
        else 
            copyMessagesTo = "";
    }
    
    public void setCopyUnprocessedMessagesTo(String value) {
        if (StringUtils.isNotBlank(value)) 
            copyUnprocessedMessagesTo = value;
        else 
            copyUnprocessedMessagesTo = "";
    }
    
    public void setCopyUnsupportedMessagesTo(String value) {
        if (StringUtils.isNotBlank(value)) 
            copyUnsupportedMessagesTo = value;
        else 
            copyUnsupportedMessagesTo = "";
    }
    
    /**
     * Defaults to "FALSE" on blank input.
     */
    public void setUseSequenceAsMessageIdGenerator(String value) {
        if (StringUtils.isNotBlank(value)) 
            useSequenceAsMessageIdGenerator = value;
        else 
            useSequenceAsMessageIdGenerator = "FALSE";
    }

    /**
     * Stored as given. Null or blank input stays null or blank, unlike the defaulting setters
     * above.
     */
    public void setMailAsPdfTemplatePath(String mailAsPdfTemplatePath) {
        this.mailAsPdfTemplatePath = mailAsPdfTemplatePath;
    }

    /**
     * Stored as given with no fallback, so this getter returns null unless it is set.
     */
    public void setMailAsPdfDocxToPdfConverterType(String mailAsPdfDocxToPdfConverterType) {
        this.mailAsPdfDocxToPdfConverterType = mailAsPdfDocxToPdfConverterType;
    }

    /**
     * Defaults to "FALSE" on blank input. This is the only setter for the field.
     */
    public void setSwapEmailsForTemplateRetrieval(String value) {
        if (StringUtils.isNotBlank(value))
            swapEmailsForTemplateRetrieval = value;
        else
            swapEmailsForTemplateRetrieval = "FALSE";
    }

    /**
     * Like every getter here, this returns whatever the setter stored. That is null if the setter
     * was never called, or if TMP was undefined when the input was blank.
     */
    public String getDirPathForTempFile() {
        return dirPathForTempFile;
    }

    public String getDeleteTemporaryFile() {
        return deleteTemporaryFile;
    }

    public String getDeleteMessagesAfterRead() {
        return deleteMessagesAfterRead;
    }

    public String getCheckOnlyUnseenMessage() {
        return checkOnlyUnseenMessage;
    }

    /**
     * After setAcceptableExts, the result starts with "PDF;APPLICATION/PDF;SIG". Before it, the
     * result is null.
     */
    public String getAcceptableExts() {
        return acceptableExts;
    }

    public String getIgnoredExts() {
        return ignoredExts;
    }

    /**
     * Returns "TRUE" for blank configuration once the setter has run.
     */
    public String getAddFileAsNewVerForAttachment() {
        return addFileAsNewVerForAttachment;
    }
    
    public String getAddFileAsNewVerForMail() {
        return addFileAsNewVerForMail;
    }

    public String getDocClassName() {
        return docClassName;
    }

    public String getDifferentDocClasses() {
        return differentDocClasses;
    }

    public String getEmailToIndexForAttachment() {
        return emailToIndexForAttachment;
    }

    public String getEmailToIndexForNonInvoiceAttachment() {
        return emailToIndexForNonInvoiceAttachment;
    }

    public String getEmailToIndexForMail() {
        return emailToIndexForMail;
    }

    public String getEmailToIndexForMailAsPdf() {
        return emailToIndexForMailAsPdf;
    }

    public String getDateToIndexForAttachment() {
        return dateToIndexForAttachment;
    }
    
    public String getDateToIndexForNonInvoiceAttachment() {
        return dateToIndexForNonInvoiceAttachment;
    }
    
    public String getDateToIndexForMail() {
        return dateToIndexForMail;
    }

    public String getSubjectToIndexForAttachment() {
        return subjectToIndexForAttachment;
    }
    
    public String getSubjectToIndexForNonInvoiceAttachment() {
        return subjectToIndexForNonInvoiceAttachment;
    }

    public String getSubjectToIndexForMail() {
        return subjectToIndexForMail;
    }

    public String getContentToIndexForAttachment() {
        return contentToIndexForAttachment;
    }

    public String getContentToIndexForNonInvoiceAttachment() {
        return contentToIndexForNonInvoiceAttachment;
    }
    
    public String getContentToIndexForMail() {
        return contentToIndexForMail;
    }

    /**
     * Reads the same field as getAttachmentNameToIndex, so both return the same value.
     */
    public String getAttachmentNameToIndexForAttachment() {
        return attachmentNameToIndex;
    }
    
    public String getNonInvoiceAttachmentNameToIndexForAttachment() {
        return nonInvoiceAttachmentNameToIndex;
    }
    
    /**
     * Reads the same field as getFileNameToIndex.
     */
    public String getFileNameToIndexForMail() {
        return fileNameToIndex;
    }

    public String getExtensionToIndexForAttachment() {
        return extensionToIndexForAttachment;
    }
    
    public String getExtensionToIndexForNonInvoiceAttachment() {
        return extensionToIndexForNonInvoiceAttachment;
    }

    public String getExtensionToIndexForMail() {
        return extensionToIndexForMail;
    }

    public String getMessageIdToIndexForAttachment() {
        return messageIdToIndexForAttachment;
    }
    
    public String getMessageIdToIndexForNonInvoiceAttachment() {
        return messageIdToIndexForNonInvoiceAttachment;
    }
    
    public String getMessageIdToIndexForMail() {
        return messageIdToIndexForMail;
    }

    public String getMessageIdToIndexForMailAsPdf() {
        return messageIdToIndexForMailAsPdf;
    }

    public String getDeleteUnprocessedMessages() {
        return deleteUnprocessedMessages;
    }

    public String getForwardUnprocessedMessagesTo() {
        return forwardUnprocessedMessagesTo;
    }
    
    public String getForwardEmail() {
        return forwardEmail;
    }

    public String getCheckSupplier() {
        return checkSupplier;
    }
    
    /**
     * Returns "admin" when the configured login was blank.
     */
    public String getAdministrationUserLogin() {
        return administrationUserLogin;
    }

    public String getClassNameWithPackage() {
        return classNameWithPackage;
    }

    /**
     * Returns "CONTINUE" when the configured value was blank.
     */
    public String getIndexesMappingException() {
        return indexesMappingException;
    }
    
    public String getCopyMessagesTo() {
        return copyMessagesTo;
    }

    public String getCopyUnprocessedMessagesTo() {
        return copyUnprocessedMessagesTo;
    }
    
    public String getCopyUnsupportedMessagesTo() {
        return copyUnsupportedMessagesTo;
    }

    public String getUseSequenceAsMessageIdGenerator() {
        return useSequenceAsMessageIdGenerator;
    }

    public String getMailAsPdfTemplatePath() {
        return mailAsPdfTemplatePath;
    }

    public String getMailAsPdfDocxToPdfConverterType() {
        return mailAsPdfDocxToPdfConverterType;
    }

    /**
     * Returns the Store last passed to setStore, or null before that.
     */
    public Store getStore() {
        return store;
    }
    
    /**
     * Replaces any previously held store reference. The old Store is not closed here.
     */
    public void setStore(Store store) {
        this.store = store;
    }
    
    public Folder getFolder() {
        return folder;
    }
    
    /**
     * Replaces the held folder reference without opening or closing either folder.
     */
    public void setFolder(Folder folder) {
        this.folder = folder;
    }
    
    public String getAttachmentNameToIndex() {
        return attachmentNameToIndex;
    }
    
    /**
     * A plain setter with no blank check, so null or whitespace is stored unchanged. It overwrites
     * any value set through setAttachmentNameToIndexForAttachment.
     */
    public void setAttachmentNameToIndex(String attachmentNameToIndex) {
        this.attachmentNameToIndex = attachmentNameToIndex;
    }
    
    public String getFileNameToIndex() {
        return fileNameToIndex;
    }
    
    /**
     * A plain setter for the field also written by setFileNameToIndexForMail. The later call
     * decides the value.
     */
    public void setFileNameToIndex(String fileNameToIndex) {
        this.fileNameToIndex = fileNameToIndex;
    }
    
    /**
     * False until setLastAttachmentInMail(true) is called, and it stays at its last value until
     * set again.
     */
    public boolean isLastAttachmentInMail() {
        return lastAttachmentInMail;
    }
    
    public void setLastAttachmentInMail(boolean lastAttachmentInMail) {
        this.lastAttachmentInMail = lastAttachmentInMail;
    }
    
    public String getCurrentMessageId() {
        return currentMessageId;
    }
    
    /**
     * Stored as given with no checks. It replaces any id held from an earlier message.
     */
    public void setCurrentMessageId(String currentMessageId) {
        this.currentMessageId = currentMessageId;
    }

    public String getNonInvoiceAttachmentProcessorClass() {
        return nonInvoiceAttachmentProcessorClass;
    }
    
    /**
     * A plain setter with no default, so the getter returns null until this is called.
     */
    public void setNonInvoiceAttachmentProcessorClass(String nonInvoiceAttachmentProcessorClass) {
        this.nonInvoiceAttachmentProcessorClass = nonInvoiceAttachmentProcessorClass;
    }
    
    public String getMailboxAddress() {
        return mailboxAddress;
    }

    /**
     * Stored exactly as given, including null or blank input.
     */
    public void setMailboxAddress(String mailboxAddress) {
        this.mailboxAddress = mailboxAddress;
    }
    
    public String getMailboxToIndexForAttachment() {
        return mailboxToIndexForAttachment;
    }
    
    /**
     * No blank handling, unlike the other index setters. Blank input stays blank rather than
     * becoming "".
     */
    public void setMailboxToIndexForAttachment(String mailboxToIndexForAttachment) {
        this.mailboxToIndexForAttachment = mailboxToIndexForAttachment;
    }
     
    public String getMailboxToIndexForNonInvoiceAttachment() {
        return mailboxToIndexForNonInvoiceAttachment;
    }
    
    public void setMailboxToIndexForNonInvoiceAttachment(String mailboxToIndexForNonInvoiceAttachment) {
        this.mailboxToIndexForNonInvoiceAttachment = mailboxToIndexForNonInvoiceAttachment;
    }
    
    public String getMailboxToIndexForMail() {
        return mailboxToIndexForMail;
    }
    
    /**
     * Stored exactly as given, including null or blank input.
     */
    public void setMailboxToIndexForMail(String mailboxToIndexForMail) {
        this.mailboxToIndexForMail = mailboxToIndexForMail;
    }
    
    public String getMailboxToIndexForMailAsPdf() {
        return mailboxToIndexForMailAsPdf;
    }
    
    /**
     * Stored exactly as given, including null or blank input.
     */
    public void setMailboxToIndexForMailAsPdf(String mailboxToIndexForMailAsPdf) {
        this.mailboxToIndexForMailAsPdf = mailboxToIndexForMailAsPdf;
    }

    /**
     * Returns "FALSE" for blank configuration once setSwapEmailsForTemplateRetrieval has run, and
     * null before that.
     */
    public String getSwapEmailsForTemplateRetrieval() {
        return swapEmailsForTemplateRetrieval;
    }

}
