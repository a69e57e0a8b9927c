/*
 * Collects, while one message is archived, the ids of the added documents in order and a status
 * text. It also counts attachments treated as non-invoices and records the names of indexes that
 * could not be mapped.
 */
package com.talrarex.PlusEFaktura.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** What the archiving of one message gave: the ids of the documents added, its status, unmapped indexes. */
public class AddResult {

	private final List<String> docIds = new ArrayList<String>();
	/**
	 * Each index name is kept once, in the order it was first reported.
	 */
	private final Set<String> unmappedIndexes = new LinkedHashSet<String>();
	private String msgStatus;
	private int nonInvoices;

	public List<String> getDocIds() {
		return docIds;
	}

	public void addDocId(String docId) {
		docIds.add(docId);
	}

	public void setMsgStatus(MsgStatus status) {
		// Stores the status's report text rather than the enum constant.
		msgStatus = PlusEFakturaTools.getMsgStatusTranslation(status);
	}

	public String getMsgStatus() {
		return msgStatus;
	}

	/**
	 * A null status means that no status was set.
	 */
	public void clearMsgStatus() {
		msgStatus = null;
	}

	public void incrementNonInvoices() {
		nonInvoices++;
	}

	public int getNonInvoices() {
		return nonInvoices;
	}

	public void addUnmappedIndex(String indexName) {
		unmappedIndexes.add(indexName);
	}

	public boolean isUnmapped() {
		return !unmappedIndexes.isEmpty();
	}

	public Collection<String> getUnmappedIndexes() {
		return unmappedIndexes;
	}
}
