package com.talrarex.PlusEFaktura.util.exceptions;

/** Stops the analysis of a message when an index cannot be mapped (option IndexesMappingException other than CONTINUE). */
public class IndexesMappingException extends Exception {

	private static final long serialVersionUID = 1L;

	public IndexesMappingException() {
		super("Nie udalo sie zmapowac indeksow");
	}
}
