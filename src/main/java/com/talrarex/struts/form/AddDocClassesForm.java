/*
 * Holds the fields of a new document class as plain strings through getter and setter pairs, with
 * no parsing, checks or defaults. Each value stays null until it is set, and numbers such as the
 * key length arrive as text.
 */
package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

/**
 * Struts form bean for a new document class; fields hold request parameters as submitted. The expiration type
 * (dayCnt, endDay, period) chooses which of the three expiration fields holds the expiration.
 */
public class AddDocClassesForm extends ActionForm {

	/**
	 * Not checked against the three expiration types; any string, or null, is kept as given.
	 */
	private String expireDocumentType;
	/**
	 * The form keeps all three expiration fields whatever the type is; only the reader of the form
	 * decides which one counts.
	 */
	private String docclassExpiretion;
	private String docclassExpiretion2;
	private String docclassExpiretion3;
	private String directoryName;
	private String docclassName;
	private String docclassDescr;
	private String docclassEncoding;
	private String docclassComperssing;
	private String cipherAlgorithm;
	/**
	 * Kept as text, so turning it into a number and matching it with the cipher algorithm is left
	 * to whoever reads the form.
	 */
	private String keyLenght;
	private String docclassIndexing;

	/**
	 * Struts fills an ActionForm through its property accessors by parameter name, so renaming a
	 * getter or setter changes which request parameter reaches the field.
	 */
	public String getExpireDocumentType() {
		return expireDocumentType;
	}

	public void setExpireDocumentType(String expireDocumentType) {
		this.expireDocumentType = expireDocumentType;
	}

	public String getDocclassExpiretion() {
		return docclassExpiretion;
	}

	public void setDocclassExpiretion(String docclassExpiretion) {
		this.docclassExpiretion = docclassExpiretion;
	}

	public String getDocclassExpiretion2() {
		return docclassExpiretion2;
	}

	public void setDocclassExpiretion2(String docclassExpiretion2) {
		this.docclassExpiretion2 = docclassExpiretion2;
	}

	public String getDocclassExpiretion3() {
		return docclassExpiretion3;
	}

	public void setDocclassExpiretion3(String docclassExpiretion3) {
		this.docclassExpiretion3 = docclassExpiretion3;
	}

	public String getDirectoryName() {
		return directoryName;
	}

	public void setDirectoryName(String directoryName) {
		this.directoryName = directoryName;
	}

	public String getDocclassName() {
		return docclassName;
	}

	public void setDocclassName(String docclassName) {
		this.docclassName = docclassName;
	}

	public String getDocclassDescr() {
		return docclassDescr;
	}

	public void setDocclassDescr(String docclassDescr) {
		this.docclassDescr = docclassDescr;
	}

	public String getDocclassEncoding() {
		return docclassEncoding;
	}

	public void setDocclassEncoding(String docclassEncoding) {
		this.docclassEncoding = docclassEncoding;
	}

	public String getDocclassComperssing() {
		return docclassComperssing;
	}

	public void setDocclassComperssing(String docclassComperssing) {
		this.docclassComperssing = docclassComperssing;
	}

	public String getCipherAlgorithm() {
		return cipherAlgorithm;
	}

	public void setCipherAlgorithm(String cipherAlgorithm) {
		this.cipherAlgorithm = cipherAlgorithm;
	}

	public String getKeyLenght() {
		return keyLenght;
	}

	public void setKeyLenght(String keyLenght) {
		this.keyLenght = keyLenght;
	}

	public String getDocclassIndexing() {
		return docclassIndexing;
	}

	public void setDocclassIndexing(String docclassIndexing) {
		this.docclassIndexing = docclassIndexing;
	}
}
