/*
 * Sends the mails queued in MailClientBuffered over one Transport connection, built from a Session
 * shared by the whole class. tryToSendMail takes the current batch and builds a MimeMessage for
 * each entry, as a multipart message when the entry has attachments. When a send fails,
 * putMailBackIntoList raises the mail's attempt count, renews its timestamp and queues it again
 * through MailClientBuffered.sendMessage until MAX_ATTEMPT_COUNT is reached. If the connection
 * cannot be opened, the whole batch goes back to the queue, and the connection is closed in every
 * case.
 */
package com.talrarex.email;

import com.talrarex.email.internal.MailData;
import com.valdador.pwfl.util.MailSessionFactory;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang.StringUtils;
import org.enhydra.shark.Shark;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailClientBufferedSender {
    
    public static Logger log = LoggerFactory.getLogger(MailClientBufferedSender.class);
    /**
     * Read once, when the class loads, from the Shark properties with a default of 5; a value
     * Short.parseShort cannot read makes class initialization fail with NumberFormatException.
     */
    public static final short MAX_ATTEMPT_COUNT = Short.parseShort(Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.MaxAttemptCount", "5"));
    
    /**
     * Static, so every sender instance shares the one Session obtained when the class loads.
     */
    public static Session session = MailSessionFactory.getSession();
    /**
     * Serves as the display name of the From address, not as the address itself. Each new instance
     * reads the property again, so a sender created per timer run picks up its current value.
     */
    private String sourceAddress = Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.SourceAddress", "");
        
    public MailClientBufferedSender() {
        
    }
    
    public void tryToSendMail() {
        List<MailData> mailsToSend = MailClientBuffered.getMailsFromList();
        if(mailsToSend.isEmpty()) {
            log.debug("No emails to send");
            return;
        }
        log.debug("Emails to sent in this attempt: {}", mailsToSend.size());
        // The address on every message in this batch; it is read once per call and passed to
        // getFromAddress for each message.
        String email = Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.Email");
        MimeMessage msg;
        int i = 0;
        Transport transport = null;
        try {
            // One connection serves the whole batch. If getting or connecting it throws, the outer
            // catch runs with i still 0 and requeues every mail.
            transport = session.getTransport();
            transport.connect();
            for (i = 0; i < mailsToSend.size(); i++) {
                try {
                    MailData mailData = mailsToSend.get(i);
                    log.debug("Sending email from {} to {}", email, mailData.getTo());
                    msg = new MimeMessage(session);
                    // With attachments, the text becomes the first body part and each file follows
                    // as its own part, named by getFileName. Without them, the text is the whole
                    // content of the message.
                    if(mailData.getAttachments() != null && !mailData.getAttachments().isEmpty()) {
                        BodyPart messageBodyPart = new MimeBodyPart();
                        messageBodyPart.setContent(mailData.getContent(), getMIMEType(mailData.isHtml()));
                        Multipart multipart = new MimeMultipart();
                        multipart.addBodyPart(messageBodyPart);

                        for(Attachment attachment : mailData.getAttachments()) {
                            messageBodyPart = new MimeBodyPart();
                            messageBodyPart.setDataHandler(new DataHandler(new FileDataSource(attachment.getFilePath())));
                            messageBodyPart.setFileName(attachment.getFileName());
                            multipart.addBodyPart(messageBodyPart);
                        }
                        msg.setContent(multipart);
                    }
                    else {
                        msg.setContent(mailData.getContent(), getMIMEType(mailData.isHtml()));
                    }
                    msg.setFrom(getFromAddress(email));
                    msg.addRecipients(Message.RecipientType.TO, mailData.getTo());
                    // The subject is encoded as UTF-8, matching the charset that getMIMEType gives
                    // the body.
                    msg.setSubject(mailData.getSubject(), "UTF-8");
                    msg.setSentDate(new Date());
                    transport.sendMessage(msg, msg.getAllRecipients());
                }
                catch(UnsupportedEncodingException e) {
                    log.error(e.getMessage(), e);
                }
                catch (Exception e) {
                    // Any other failure for one message requeues only that mail, and the loop goes
                    // on with the next index.
                    log.error(e.getMessage(), e);
                    putMailBackIntoList(mailsToSend.get(i));
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Requeue every mail that was not processed yet
            for (int j = i; j < mailsToSend.size(); j++) {
                putMailBackIntoList(mailsToSend.get(j));
            }
        } finally {
            // Runs whether or not the batch succeeded; a failure to close is logged and not
            // rethrown.
            try {
                if (transport != null)
                    transport.close();
            } catch (MessagingException e) {
                log.error(e.getMessage(), e);
            }
        }
    }
    
    private InternetAddress getFromAddress(String email) throws AddressException, UnsupportedEncodingException {
        // A blank sourceAddress gives the bare address. Otherwise the two-argument constructor
        // adds a display name, and that constructor can throw UnsupportedEncodingException.
        return (StringUtils.isBlank(sourceAddress)) ? new InternetAddress(email) : new InternetAddress(email, sourceAddress);  
    }
    
    private String getMIMEType(boolean isHtml) {        
        // Both types fix the charset to UTF-8, so the text and HTML bodies are encoded the same
        // way.
        return isHtml ? "text/html; charset=UTF-8" : "text/plain; charset=UTF-8";
    }
    
    /**
     * With the default limit of 5, a mail at attempt 4 goes back as attempt 5 with a new
     * timestamp. If it fails again, 5 is not below 5, so it is logged as lost and not queued
     * again.
     */
    private void putMailBackIntoList(MailData unsendedMail) {
        short attemptCounter = unsendedMail.getAttemptCount();
        log.debug("Unsended email. Attempt: {}", attemptCounter);
        if(attemptCounter < MAX_ATTEMPT_COUNT) {
            ++attemptCounter;
            unsendedMail.setAttemptCount(attemptCounter);
            unsendedMail.setTimestamp(System.currentTimeMillis());
            MailClientBuffered.sendMessage(unsendedMail);
        }
        else
            log.error("Mail message could not be sent. From: {} to: {}, attempt: {}", new Object[] {sourceAddress, unsendedMail.getTo(), attemptCounter});
    }
    
    public String getSourceAddress() {
        return sourceAddress;
    }
    
    public void setSourceAddress(String sourceAddress) {
        this.sourceAddress = sourceAddress;
    }
    
}
