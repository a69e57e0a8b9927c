package com.talrarex.PlusEFaktura.util;

public class Constants {

	/** The line separator that the PDF text strippers emit. */
	public static final String ENTER = System.getProperty("line.separator");

	/** Mail connect and read timeout in milliseconds. */
	public static final String CONNECT_TIMEOUT = "60000";
}
