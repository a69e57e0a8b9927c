package com.talrarex.email;

import java.util.ArrayList;
import java.util.List;

import com.talrarex.email.internal.MailData;

/**
 * The buffer of outgoing mail: callers put mail here and the mail timer takes it out and sends it
 * through MailClientBufferedSender. Safe for use from several threads.
 */
public class MailClientBuffered {

    private static final List<MailData> mails = new ArrayList<MailData>();

    /** Takes every buffered mail out of the buffer and returns it. */
    public static synchronized List<MailData> getMailsFromList() {
        List<MailData> taken = new ArrayList<MailData>(mails);
        mails.clear();
        return taken;
    }

    /** Puts a mail into the buffer; it is sent on a later run of the mail timer. */
    public static synchronized void sendMessage(MailData mailData) {
        mails.add(mailData);
    }
}
