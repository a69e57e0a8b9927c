/*
 * Holds a regex string and two flags, skipMatch and urlDecode, as mutable bean properties; the
 * class applies none of them itself, so their effect depends on the code that reads them.
 */
package com.talrarex.PlusEFaktura.util;

public class TextDecoder {

	private String regex;
	private boolean skipMatch;
	private boolean urlDecode;
	public TextDecoder(String regex, boolean skipMatch, boolean urlDecode) {
		super();
		this.regex = regex;
		this.skipMatch = skipMatch;
		this.urlDecode = urlDecode;
	}
	public String getRegex() {
		return regex;
	}
	public void setRegex(String regex) {
		this.regex = regex;
	}
	public boolean isSkipMatch() {
		return skipMatch;
	}
	public void setSkipMatch(boolean skipMatch) {
		this.skipMatch = skipMatch;
	}
	public boolean isUrlDecode() {
		return urlDecode;
	}
	public void setUrlDecode(boolean urlDecode) {
		this.urlDecode = urlDecode;
	}	
	
}
