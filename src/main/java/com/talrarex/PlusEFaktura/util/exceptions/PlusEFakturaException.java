/*
 * Checked exception carrying only message text, such as Validator's localised check failures.
 */
package com.talrarex.PlusEFaktura.util.exceptions;

public class PlusEFakturaException extends Exception {

	private static final long serialVersionUID = 1L;

	public PlusEFakturaException(String message) {
		super(message);
	}
}
