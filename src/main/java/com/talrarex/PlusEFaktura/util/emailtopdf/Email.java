/*
 * Holds a message as ready-made strings (header fields, dates and simple text) plus lists of
 * attachments and parts, for the templates that render a mail as PDF. EmailBuilder's build method
 * returns one made from a javax.mail Message. The class does no parsing or formatting of its own,
 * so the code that fills it decides the exact text of every field.
 */
package com.talrarex.PlusEFaktura.util.emailtopdf;

import java.util.List;

/** A message as the mail-as-PDF templates show it. */
public class Email {

    private String subject;
    private String from;
    private String to;
    private String cc;
    private String bcc;
    private String recipients;
    /**
     * Both dates are kept as already formatted text, so a template prints them as they were set,
     * with no further date handling.
     */
    private String sentDate;
    private String receivedDate;
    private String simpleContents;
    /**
     * The attachment and part lists are stored and returned as the very references passed in,
     * never copied, so a caller that changes a returned list changes this Email. A list that was
     * never set stays null rather than empty.
     */
    private List<EmailAttachment> attachments;
    private List<EmailPart> parts;

    public String getSubject() {
        return subject;
    }

    public void setSubject(final String subject) {
        this.subject = subject;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(final String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(final String to) {
        this.to = to;
    }

    public String getCc() {
        return cc;
    }

    public void setCc(final String cc) {
        this.cc = cc;
    }

    public String getBcc() {
        return bcc;
    }

    public void setBcc(final String bcc) {
        this.bcc = bcc;
    }

    public String getRecipients() {
        return recipients;
    }

    public void setRecipients(final String recipients) {
        this.recipients = recipients;
    }

    public String getSentDate() {
        return sentDate;
    }

    public void setSentDate(final String sentDate) {
        this.sentDate = sentDate;
    }

    public String getReceivedDate() {
        return receivedDate;
    }

    public void setReceivedDate(final String receivedDate) {
        this.receivedDate = receivedDate;
    }

    public String getSimpleContents() {
        return simpleContents;
    }

    public void setSimpleContents(final String simpleContents) {
        this.simpleContents = simpleContents;
    }

    /**
     * Returns null when setAttachments was never called, so template code that loops over the list
     * must allow for that case.
     */
    public List<EmailAttachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(final List<EmailAttachment> attachments) {
        this.attachments = attachments;
    }

    public List<EmailPart> getParts() {
        return parts;
    }

    public void setParts(final List<EmailPart> parts) {
        this.parts = parts;
    }
}
