/*
 * Holds the messages split into supported and unsupported lists; neither list is ever null, since
 * both start empty and the setters replace null with a new empty list.
 */
package com.talrarex.PlusEFaktura.util;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Message;

/** Messages of known suppliers (supported) and of others (unsupported). */
public class FilteredMessages {

	private List<Message> supported = new ArrayList<Message>();
	private List<Message> unsupported = new ArrayList<Message>();

	public List<Message> getSupported() {
		return supported;
	}

	public void setSupported(List<Message> supported) {
		this.supported = supported == null ? new ArrayList<Message>() : supported;
	}

	public List<Message> getUnsupported() {
		return unsupported;
	}

	public void setUnsupported(List<Message> unsupported) {
		this.unsupported = unsupported == null ? new ArrayList<Message>() : unsupported;
	}
}
