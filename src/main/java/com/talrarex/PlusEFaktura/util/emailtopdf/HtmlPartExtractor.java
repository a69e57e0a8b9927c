/*
 * Declares producing a String from an EmailPart under AdditionalOptions; reading the part may
 * throw IOException.
 */
package com.talrarex.PlusEFaktura.util.emailtopdf;

import java.io.IOException;

import com.talrarex.PlusEFaktura.util.AdditionalOptions;

public interface HtmlPartExtractor {

    String extract(EmailPart part, AdditionalOptions additionalOptions) throws IOException;
}
