/*
 * Declares how an EmailAttachment is made from a file name and an integer size.
 */
package com.talrarex.PlusEFaktura.util.emailtopdf;

public interface EmailAttachmentBuilder {

    EmailAttachment build(String filename, int size);
}
