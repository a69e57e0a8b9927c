/*
 * Queues mail in MailClientBuffered and drains it with one tryToSendMail call at a time. The first
 * test runs with an SMTP server listening on the port startApplication returns. The second runs
 * with none, where the attempt count rises until the mail is dropped.
 */
package com.talrarex.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.talrarex.email.internal.MailData;
import com.talrarex.test.TestMail;

/** S3: mail put in MailClientBuffered is sent over SMTP by MailClientBufferedSender, retried up to MaxAttemptCount. */
public class MailClientBufferedSenderTest {

    private static int smtpPort;

    @BeforeClass
    public static void startApplication() throws Exception {
        smtpPort = TestMail.startApplication();
    }

    @Test
    public void queuedMailReachesTheSmtpServer() throws Exception {
        // The server starts inside this test and stops in the finally, so the other test runs with
        // nothing listening.
        GreenMail greenMail = TestMail.startSmtpServer(smtpPort);
        try {
            MailClientBuffered.sendMessage(new MailData("anna@localhost", "S3 queued mail", "Hello Anna", false));
            new MailClientBufferedSender().tryToSendMail();

            assertTrue(greenMail.waitForIncomingEmail(5000, 1));
            MimeMessage received = greenMail.getReceivedMessages()[0];
            assertEquals("S3 queued mail", received.getSubject());
            assertEquals("anna@localhost", received.getAllRecipients()[0].toString());
            assertEquals("plusworkflow@localhost", ((InternetAddress) received.getFrom()[0]).getAddress());
            assertEquals("Hello Anna", received.getContent().toString().trim());
            assertTrue(MailClientBuffered.getMailsFromList().isEmpty());
        } finally {
            greenMail.stop();
        }
    }

    @Test
    public void mailThatCannotBeSentIsRetriedThenDropped() {
        // Reading the list takes the queued mails out, so this call empties the queue before the
        // test.
        MailClientBuffered.getMailsFromList();
        MailClientBuffered.sendMessage(new MailData("anna@localhost", "S3 failing mail", "No server", false));

        // no SMTP server listens: each run puts the mail back with one more attempt
        for (int attempt = 1; attempt <= MailClientBufferedSender.MAX_ATTEMPT_COUNT; attempt++) {
            new MailClientBufferedSender().tryToSendMail();
            List<MailData> queued = MailClientBuffered.getMailsFromList();
            assertEquals(1, queued.size());
            assertEquals(attempt, queued.get(0).getAttemptCount());
            MailClientBuffered.sendMessage(queued.get(0));
        }
        // One run past MAX_ATTEMPT_COUNT failures drops the mail instead of queueing it again.
        new MailClientBufferedSender().tryToSendMail();
        assertTrue(MailClientBuffered.getMailsFromList().isEmpty());
    }
}
