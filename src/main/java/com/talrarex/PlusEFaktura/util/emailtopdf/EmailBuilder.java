/*
 * Declares conversion of a javax.mail Message into an Email, letting mail and I/O errors pass to
 * the caller.
 */
package com.talrarex.PlusEFaktura.util.emailtopdf;

import java.io.IOException;

import javax.mail.Message;
import javax.mail.MessagingException;

public interface EmailBuilder {

    Email build(Message message) throws MessagingException, IOException;
}
