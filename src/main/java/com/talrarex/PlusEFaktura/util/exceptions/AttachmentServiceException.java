/*
 * A checked exception that carries the attachment, the mail message, the file and the options it
 * was raised for. A catch block can therefore still act on that attachment after the normal flow
 * stops. The error text is fixed and does not vary with the attachment.
 */
package com.talrarex.PlusEFaktura.util.exceptions;

import java.io.File;

import javax.mail.Message;

import com.talrarex.PlusEFaktura.util.AdditionalOptions;
import com.talrarex.PlusEFaktura.util.attachment.Attachment;

/** An attachment that an attachment-service rule of its supplier marks as no invoice. */
public class AttachmentServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	private final Attachment attachment;
	private final Message message;
	private final File file;
	private final AdditionalOptions additionalOptions;

	public AttachmentServiceException(Attachment attachment, Message message, File file, AdditionalOptions additionalOptions) {
		super("Zalacznik nie jest faktura");
		this.attachment = attachment;
		this.message = message;
		this.file = file;
		this.additionalOptions = additionalOptions;
	}

	public Attachment getAttachment() {
		return attachment;
	}

	/**
	 * Named getMailMessage because Throwable already defines getMessage for the error text.
	 */
	public Message getMailMessage() {
		return message;
	}

	public File getFile() {
		return file;
	}

	public AdditionalOptions getAdditionalOptions() {
		return additionalOptions;
	}
}
