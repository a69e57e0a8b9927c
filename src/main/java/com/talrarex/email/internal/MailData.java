/*
 * Carries one outgoing mail through the buffer of MailClientBuffered. Recipients, subject, body
 * and the HTML flag are fixed at construction. The attachment list is filled through the list that
 * getAttachments hands out. The attempt count and timestamp can be changed later through their
 * setters.
 */
package com.talrarex.email.internal;

import java.util.ArrayList;
import java.util.List;

import com.talrarex.email.Attachment;

/** One buffered mail: its recipients, subject, body and attachments, and its sending attempts. */
public class MailData {

    /** Recipient addresses, comma separated. */
    private final String to;
    private final String subject;
    private final String content;
    private final boolean html;
    /**
     * getAttachments returns this same list, not a copy, so callers add attachments to it
     * directly; it starts empty.
     */
    private final List<Attachment> attachments = new ArrayList<Attachment>();
    /**
     * Starts at zero; being a short, it can count up to 32767 attempts.
     */
    private short attemptCount;
    private long timestamp;

    public MailData(String to, String subject, String content, boolean html) {
        this.to = to;
        this.subject = subject;
        this.content = content;
        this.html = html;
        // Stamped with the creation time in epoch milliseconds; setTimestamp can later overwrite
        // it.
        this.timestamp = System.currentTimeMillis();
    }

    public String getTo() {
        return to;
    }

    public String getSubject() {
        return subject;
    }

    public String getContent() {
        return content;
    }

    public boolean isHtml() {
        return html;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public short getAttemptCount() {
        return attemptCount;
    }

    public void setAttemptCount(short attemptCount) {
        this.attemptCount = attemptCount;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
