package com.talrarex.PO.util.exception;

/** A fault of the PO module whose message is shown to the user. */
public class SearchException extends Exception {

	private static final long serialVersionUID = 1L;

	public SearchException(String message) {
		super(message);
	}
}
