package com.talrarex.PlusEFaktura.util;

import java.io.IOException;

import javax.mail.Folder;
import javax.mail.MessagingException;

/** Recovery of an IMAP folder whose message numbers no longer match the server's (ArrayIndexOutOfBounds on a read). */
public class Workaround {

	public static void imapMessageNumberOutOfBounds(Folder folder) throws IOException {
		try {
			if (folder.isOpen()) {
				folder.close(false);
			}
			folder.open(Folder.READ_WRITE);
			folder.getMessageCount();
		} catch (MessagingException e) {
			throw new IOException(e);
		}
	}
}
