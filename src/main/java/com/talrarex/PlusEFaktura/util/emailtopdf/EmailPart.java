/*
 * Carries one part of a message as plain strings plus a stream of its content. EmailPartBuilder
 * produces it from a javax.mail Part, and HtmlPartExtractor takes it as input. Apart from the
 * stream, every field is a simple string set and read through its accessors.
 */
package com.talrarex.PlusEFaktura.util.emailtopdf;

import java.io.InputStream;

/** A part of a message: its content id, content type, declared charset, disposition and content. */
public class EmailPart {

    private String contentId;
    private String contentType;
    private String charset;
    private String disposition;
    /**
     * The object only holds this stream and never reads, resets or closes it. A stream can
     * normally be consumed once, so the single code path that reads it should also close it.
     */
    private InputStream inputStream;

    public String getContentId() {
        return contentId;
    }

    public void setContentId(final String contentId) {
        this.contentId = contentId;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(final String contentType) {
        this.contentType = contentType;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(final String charset) {
        this.charset = charset;
    }

    public String getDisposition() {
        return disposition;
    }

    public void setDisposition(final String disposition) {
        this.disposition = disposition;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(final InputStream inputStream) {
        this.inputStream = inputStream;
    }
}
