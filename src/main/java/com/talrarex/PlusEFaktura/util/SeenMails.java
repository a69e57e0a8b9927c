/*
 * Stores one row for each mailbox message that has been read. The database assigns the row id, and
 * the setters fill in the mailbox, the message UID, the read time and the attachment message id
 * before the entity is saved. Two instances are equal when their mailbox and UID match, whatever
 * their id or read time, so a set holds one entry per message.
 */
package com.talrarex.PlusEFaktura.util;

import java.util.Date;
import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/** A message of a mailbox that the module has read (equal by mailbox and message UID). */
@Entity
@Table(name = "pm_plusefaktura_seenmails")
public class SeenMails {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	private String email;
	private String messageUid;
	private Date dateOfRead;
	private String attachmentMessageId;

	public void setEmail(String email) {
		this.email = email;
	}

	public void setMessageUid(String messageUid) {
		this.messageUid = messageUid;
	}

	public void setDateOfRead(Date dateOfRead) {
		this.dateOfRead = dateOfRead;
	}

	public void setAttachmentMessageId(String attachmentMessageId) {
		this.attachmentMessageId = attachmentMessageId;
	}

	/**
	 * Either field may be null, and two nulls count as equal; hashCode uses the same two fields,
	 * so sets and maps stay consistent with equals.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof SeenMails && Objects.equals(email, ((SeenMails) o).email)
				&& Objects.equals(messageUid, ((SeenMails) o).messageUid);
	}

	@Override
	public int hashCode() {
		return Objects.hash(email, messageUid);
	}
}
