/*
 * Copies a javax.mail Part's Content-ID, base content type, charset parameter, disposition and
 * input stream into an EmailPart. The stream is obtained here but read later by whoever consumes
 * the EmailPart.
 */
package com.talrarex.PlusEFaktura.util.emailtopdf;

import com.talrarex.PlusEFaktura.util.PlusEFakturaTools;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class EmailPartBuilderImpl implements EmailPartBuilder {

    private static final String CONTENT_ID_HEADER_NAME = "Content-ID";

    @Override
    public EmailPart build(final Part part) throws MessagingException, IOException {
        EmailPart emailPart = new EmailPart();

        emailPart.setContentId(buildContentId(part));
        emailPart.setContentType(buildContentType(part));
        // getParameter returns null when the Content-Type carries no charset.
        emailPart.setCharset(PlusEFakturaTools.getContentType(part).getParameter("charset"));
        emailPart.setDisposition(part.getDisposition());
        emailPart.setInputStream(part.getInputStream());

        return emailPart;
    }

    /**
     * Uses the first Content-ID header and strips the angle brackets, so "<img1@host>" gives
     * "img1@host". A value without both brackets gives null, and a missing header gives "".
     */
    private String buildContentId(final Part part) throws MessagingException {
        String[] header = part.getHeader(CONTENT_ID_HEADER_NAME);

        if (ArrayUtils.isNotEmpty(header)) {
            return StringUtils.substringBetween(header[0], "<", ">");
        }

        return "";
    }

    private String buildContentType(final Part part) throws MessagingException {
        ContentType contentType = PlusEFakturaTools.getContentType(part);
        // Drops the parameters, so "text/html; charset=UTF-8" becomes "text/html".
        return contentType.getBaseType();
    }

}
