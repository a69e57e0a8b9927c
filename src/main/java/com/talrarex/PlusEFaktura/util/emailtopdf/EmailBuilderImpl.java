/*
 * Turns a javax.mail Message into an Email value object holding header text, a plain-text body,
 * attachment summaries and one EmailPart per decomposed part. The message is decomposed once in
 * build, and that same list feeds the body, attachment and part builders, so their results all
 * follow the order of the parts. Missing subjects, addresses and dates become empty strings rather
 * than null.
 */
package com.talrarex.PlusEFaktura.util.emailtopdf;

import com.talrarex.PlusEFaktura.util.PlusEFakturaTools;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;
import org.jsoup.safety.Whitelist;

public class EmailBuilderImpl implements EmailBuilder {

    public static Logger log = Logger.getLogger(EmailBuilderImpl.class);

    /**
     * Separator between addresses, so two recipients come out as "a; b".
     */
    private static final String JOINER = "; ";

    /**
     * Minute resolution, formatted in the JVM's default time zone.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";

    @Override
    public Email build(final Message message) throws MessagingException, IOException {
        List<Part> parts = PlusEFakturaTools.decomposePart(message);

        Email email = new Email();
        email.setSubject(buildSubject(message));
        // javax.mail returns null from getFrom and getRecipients when the header is absent;
        // buildAddresses turns that into an empty string.
        email.setFrom(buildAddresses(message.getFrom()));
        email.setTo(buildAddresses(message.getRecipients(Message.RecipientType.TO)));
        email.setCc(buildAddresses(message.getRecipients(Message.RecipientType.CC)));
        email.setBcc(buildAddresses(message.getRecipients(Message.RecipientType.BCC)));
        email.setRecipients(buildAddresses(message.getAllRecipients()));
        email.setSentDate(formatDate(message.getSentDate()));
        email.setReceivedDate(formatDate(message.getReceivedDate()));
        email.setSimpleContents(buildSimpleContent(parts));
        email.setAttachments(buildAttachments(parts));
        email.setParts(buildEmailParts(parts));

        return email;
    }

    /**
     * A null subject and an empty subject both yield "", so callers always receive a non-null
     * string.
     */
    private String buildSubject(final Message message) throws MessagingException {
        String subject = message.getSubject();

        if (StringUtils.isNotEmpty(subject)) {
            return subject;
        }

        return "";
    }

    /**
     * Decodes each address and joins the results with JOINER; a null or empty array gives ""
     * because joining an empty list yields an empty string.
     */
    private String buildAddresses(final Address[] addresses) {
        List<String> list = new ArrayList<>();

        if (ArrayUtils.isNotEmpty(addresses)) {
            for (Address address : addresses) {
                list.add(buildAddress(address));
            }
        }

        return StringUtils.join(list, JOINER);
    }

    private String buildAddress(final Address address) {
        return PlusEFakturaTools.decodeText(address.toString(), false);
    }

    /**
     * A fresh SimpleDateFormat is made per call because that class is not thread-safe; a null date
     * yields "".
     */
    private String formatDate(final Date date) {
        if (date != null) {
            DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
            return dateFormat.format(date);
        }

        return "";
    }

    /**
     * defaultString guarantees a non-null body even if getContent returned null.
     */
    private String buildSimpleContent(final List<Part> parts) {
        return StringUtils.defaultString(getContent(parts));
    }

    /**
     * Returns the body of the first part whose disposition is not exactly "attachment" and whose
     * content is text/plain (returned as is) or text/html (reduced to text). Part order therefore
     * decides which one wins: an HTML part listed before the plain one is chosen. Any exception
     * stops the scan, is logged, and yields "".
     */
    private String getContent(final List<Part> parts) {
        if (CollectionUtils.isNotEmpty(parts)) {
            try {
                for (Part part : parts) {
                    String disposition = part.getDisposition();
                    ContentType contentType = PlusEFakturaTools.getContentType(part);
                    String baseType = contentType.getBaseType();

                    // Case-sensitive comparison; a null disposition counts as body content.
                    if (!StringUtils.equals(disposition, "attachment")) {
                        Object content = PlusEFakturaTools.getPartContent(part);

                        if (content != null) {
                            if (StringUtils.equals(baseType, "text/plain")) {
                                return content.toString();
                            } else if (StringUtils.equals(baseType, "text/html")) {
                                return getTextFromHtml(content.toString());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }

        return "";
    }

    private String getTextFromHtml(final String html) {
        // First pass keeps line-breaking tags so that the second pass yields text with line breaks
        String prettyPrinted = cleanHtml(html, true, "br", "p");
        String text = cleanHtml(prettyPrinted, false);
        // Jsoup output keeps entities such as &amp; escaped, so they are turned back into
        // characters here.
        return Parser.unescapeEntities(text, false);
    }

    /**
     * Jsoup.clean removes every tag not named in tags, since Whitelist.none allows none by itself,
     * and the empty base URI resolves no relative links; prettyPrint controls whether the output
     * is reformatted with line breaks.
     */
    private String cleanHtml(final String html, final boolean prettyPrint, final String... tags) {
        return Jsoup.clean(html, "", Whitelist.none().addTags(tags),
                new Document.OutputSettings().prettyPrint(prettyPrint));
    }

    /**
     * Unlike getContent, failures while reading parts here propagate to the caller.
     */
    private List<EmailAttachment> buildAttachments(final List<Part> parts) throws IOException, MessagingException {
        List<EmailAttachment> attachments = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(parts)) {
            for (Part part : parts) {
                String disposition = part.getDisposition();
                String filename = PlusEFakturaTools.getPartFileName(part);

                if (isAttachmentPart(disposition, filename)) {
                    // javax.mail reports a size of -1 when it cannot determine it.
                    attachments.add(buildAttachment(filename, part.getSize()));
                }
            }
        }

        return attachments;
    }

    /**
     * A part counts as an attachment when its disposition is "attachment" in any letter case, or
     * when it has no disposition but a non-blank file name. For example, an inline part named
     * logo.png is excluded, while a part with a null disposition named a.pdf is included.
     */
    private boolean isAttachmentPart(final String disposition,final String filename) {
        if (StringUtils.equalsIgnoreCase(disposition, "attachment")
                || (disposition == null && StringUtils.isNotBlank(filename))) {
            return true;
        }

        return false;
    }

    private EmailAttachment buildAttachment(final String filename, final int size) {
        // EmailAttachmentBuilderImpl has no fields, so a new instance per attachment carries no
        // state.
        EmailAttachmentBuilder attachmentBuilder = new EmailAttachmentBuilderImpl();
        return attachmentBuilder.build(filename, size);
    }

    /**
     * Wraps every part in order, attachments included, so later consumers can select body and
     * image parts by type and disposition.
     */
    private List<EmailPart> buildEmailParts(final List<Part> parts) throws IOException, MessagingException {
        List<EmailPart> emailParts = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(parts)) {
            for (Part part : parts) {
                emailParts.add(buildEmailPart(part));
            }
        }

        return emailParts;
    }

    private EmailPart buildEmailPart(final Part part) throws MessagingException, IOException {
        EmailPartBuilder emailPartBuilder = new EmailPartBuilderImpl();
        return emailPartBuilder.build(part);
    }

}
