package com.talrarex.PO.util.exception;

/** A fault of the PO module whose message is shown to the user. */
public class POException extends Exception {

	private static final long serialVersionUID = 1L;

	public POException(String message) {
		super(message);
	}
}
