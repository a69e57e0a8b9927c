package com.talrarex.PlusEFaktura.util.attachment;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/** An attachment-service rule of a supplier: how to detect an attachment that is no invoice. */
@Entity
@Table(name = "pm_plusefaktura_attachments")
public class Attachment {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	private String supplierEmail;
	private String detectionType;
	private String detectionValue;

	public String getDetectionType() {
		return detectionType;
	}

	public String getDetectionValue() {
		return detectionValue;
	}
}
