package com.talrarex.PlusEFaktura.util;

import java.util.HashSet;
import java.util.Set;

/** The indexes ("indexId;value") the template engine mapped for a file, and whether it is an electronic invoice. */
public class EngineResult {

	private Set<String> indexes = new HashSet<String>();
	private boolean electronicInvoice;

	public Set<String> getIndexes() {
		return indexes;
	}

	public void setIndexes(Set<String> indexes) {
		this.indexes = indexes;
	}

	public boolean isElectronicInvoice() {
		return electronicInvoice;
	}

	public void setElectronicInvoice(boolean electronicInvoice) {
		this.electronicInvoice = electronicInvoice;
	}
}
