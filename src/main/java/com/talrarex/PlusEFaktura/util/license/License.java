/*
 * Maps the licence row to table pm_plusefaktura_license. LicenseManagement uses path and checksum
 * to find and check the zip archive, and limitNotification to decide whether a limit notification
 * is still due.
 */
package com.talrarex.PlusEFaktura.util.license;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/** The loaded licence of the module: path of its zip archive, when it was added, the archive's checksum. */
@Entity
@Table(name = "pm_plusefaktura_license")
public class License {

	/**
	 * Assigned by the database identity column on insert, so it is null until the row is first
	 * saved.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	private String path;
	private Date dateOfAddition;
	/**
	 * Recomputed from the file at path by updateChecksumForLicense; getVerifiedLicense refuses the
	 * licence when the file's SHA-1 and this stored value differ.
	 */
	private String checksum;
	/**
	 * While false, shouldSendLimitExceedNotification returns true; renew sets it back to false
	 * when the month changes.
	 */
	private boolean limitNotification;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setDateOfAddition(Date dateOfAddition) {
		this.dateOfAddition = dateOfAddition;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public boolean isLimitNotification() {
		return limitNotification;
	}

	public void setLimitNotification(boolean limitNotification) {
		this.limitNotification = limitNotification;
	}
}
