/*
 * Declares conversion of one javax.mail Part into an EmailPart, passing mail and I/O errors on.
 */
package com.talrarex.PlusEFaktura.util.emailtopdf;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.Part;

public interface EmailPartBuilder {

    EmailPart build(Part part) throws MessagingException, IOException;
}
