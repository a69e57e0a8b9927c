/*
 * Carries three string-based request values as a Struts form bean: fraza, the wybrane_klasy array
 * and showContent are stored and returned by plain accessors, with no validation and no reset.
 */
package com.talrarex.struts.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class FullTextSearchForm extends ActionForm {
	
	private String fraza;
	private String wybrane_klasy[];
	private String showContent;
	
	/**
	 * Returning null tells Struts that no errors were found, so every submitted value reaches the
	 * action unchecked.
	 */
	public ActionErrors validate(ActionMapping mapping,HttpServletRequest request) {
		return null;
	}

	public void reset(ActionMapping mapping,HttpServletRequest request) {
	}

	public String getFraza() {
		return fraza;
	}

	public void setFraza(String fraza) {
		this.fraza = fraza;
	}

	public String[] getWybrane_klasy() {
		return wybrane_klasy;
	}

	/**
	 * Keeps the caller's array reference rather than a copy, so later changes to that array show
	 * through the getter.
	 */
	public void setWybrane_klasy(String wybrane_klasy[]) {
		this.wybrane_klasy = wybrane_klasy;
	}

	public String getShowContent() {
		return showContent;
	}

	public void setShowContent(String showContent) {
		this.showContent = showContent;
	}

}
