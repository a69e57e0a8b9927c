/*
 * Maps one row per analysed message to pm_plusefaktura_report. Only setters exist, so code fills
 * an instance and passes it to ReportManager.save.
 */
package com.talrarex.PlusEFaktura.util.report;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/** The report row of one analysed message of a mailbox. */
@Entity
@Table(name = "pm_plusefaktura_report")
public class Report {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	private String supplier;
	private String emailId;
	private Date dateOfRead;
	/**
	 * The column is created with length 250, so status text longer than that does not fit.
	 */
	@Column(length = 250)
	private String status;
	/**
	 * deleted and forwarded are stored as text, not as booleans.
	 */
	private String deleted;
	private String forwarded;

	public void setSupplier(String supplier) {
		this.supplier = supplier;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public void setDateOfRead(Date dateOfRead) {
		this.dateOfRead = dateOfRead;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setDeleted(String deleted) {
		this.deleted = deleted;
	}

	public void setForwarded(String forwarded) {
		this.forwarded = forwarded;
	}
}
