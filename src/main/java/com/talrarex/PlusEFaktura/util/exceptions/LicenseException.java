/*
 * Checked exception for licence failures; its text is passed unchanged to Exception.
 */
package com.talrarex.PlusEFaktura.util.exceptions;

public class LicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenseException(String message) {
		super(message);
	}
}
