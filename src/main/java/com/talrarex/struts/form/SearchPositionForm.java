/*
 * Holds the criteria of a search form as a Struts form bean, with all fourteen inputs kept as
 * strings exactly as submitted. Struts fills the fields through the setters by matching request
 * parameter names, then calls validate, which accepts everything. The only logic is
 * getSearchPositionRoleIdLong, which turns the role id text into a Long on demand. Callers must
 * therefore be ready for null, empty or non-numeric values in any field, and for a
 * NumberFormatException when asking for the numeric role id.
 */
package com.talrarex.struts.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.springframework.util.StringUtils;

public class SearchPositionForm extends ActionForm {
	
	private String searchPositionHigherPosition;	
	private String searchPositionHigherPositionSymbol;	
	private String searchPositionOrganizationalUnit;	
	private String searchPositionOrganizationalUnitSymbol;	
	private String searchPositionName;
	private String searchPositionSymbol;	
	private String searchPositionRoleName;	
	private String searchPositionRoleId;	
	private String searchPositionUserId;
	private String searchOrgUnitName;	
	private String searchRoleName;
	private String searchPackageName;
	private String searchProcessName;
	private String searchOrgUnitSymbol;

	/**
	 * A null result counts as no errors in Struts, so no field is required and no format is
	 * checked here.
	 */
	public ActionErrors validate(ActionMapping mapping,HttpServletRequest request) {
		return null;
	}

	/**
	 * Leaves every field untouched before population, so on a reused instance a parameter absent
	 * from the request keeps its earlier value.
	 */
	public void reset(ActionMapping mapping,HttpServletRequest request) {
	}
	
	/**
	 * Derives the role id as a Long from the stored text; it has no setter, so it always reflects
	 * the current searchPositionRoleId. Spring's hasText is false for null, "" and whitespace-only
	 * text, so "" and "   " both give null, and "42" gives 42L.
	 */
	public Long getSearchPositionRoleIdLong(){
		if(!StringUtils.hasText(searchPositionRoleId)){
			return null;
		}
		else{
			// Long.valueOf does not trim, so text such as " 42" or "abc" passes hasText but throws
			// NumberFormatException here, and values beyond the long range throw as well.
			return Long.valueOf(searchPositionRoleId);
		}
	}
	public String getSearchPositionHigherPosition() {
		return searchPositionHigherPosition;
	}
	public String getSearchPositionHigherPositionSymbol() {
		return searchPositionHigherPositionSymbol;
	}
	public String getSearchPositionOrganizationalUnit() {
		return searchPositionOrganizationalUnit;
	}
	public String getSearchPositionOrganizationalUnitSymbol() {
		return searchPositionOrganizationalUnitSymbol;
	}
	public String getSearchPositionName() {
		return searchPositionName;
	}
	public String getSearchPositionSymbol() {
		return searchPositionSymbol;
	}
	public String getSearchPositionRoleName() {
		return searchPositionRoleName;
	}
	public String getSearchPositionRoleId() {
		return searchPositionRoleId;
	}
	public String getSearchPositionUserId() {
		return searchPositionUserId;
	}
	public String getSearchOrgUnitName() {
		return searchOrgUnitName;
	}
	public String getSearchRoleName() {
		return searchRoleName;
	}
	public String getSearchPackageName() {
		return searchPackageName;
	}
	public String getSearchProcessName() {
		return searchProcessName;
	}
	public String getSearchOrgUnitSymbol() {
		return searchOrgUnitSymbol;
	}
	public void setSearchPositionHigherPosition(String searchPositionHigherPosition) {
		this.searchPositionHigherPosition = searchPositionHigherPosition;
	}
	public void setSearchPositionHigherPositionSymbol(
			String searchPositionHigherPositionSymbol) {
		this.searchPositionHigherPositionSymbol = searchPositionHigherPositionSymbol;
	}
	public void setSearchPositionOrganizationalUnit(
			String searchPositionOrganizationalUnit) {
		this.searchPositionOrganizationalUnit = searchPositionOrganizationalUnit;
	}
	public void setSearchPositionOrganizationalUnitSymbol(
			String searchPositionOrganizationalUnitSymbol) {
		this.searchPositionOrganizationalUnitSymbol = searchPositionOrganizationalUnitSymbol;
	}
	public void setSearchPositionName(String searchPositionName) {
		this.searchPositionName = searchPositionName;
	}
	public void setSearchPositionSymbol(String searchPositionSymbol) {
		this.searchPositionSymbol = searchPositionSymbol;
	}
	public void setSearchPositionRoleName(String searchPositionRoleName) {
		this.searchPositionRoleName = searchPositionRoleName;
	}
	/**
	 * Any text is accepted here; numeric parsing is deferred to getSearchPositionRoleIdLong.
	 */
	public void setSearchPositionRoleId(String searchPositionRoleId) {
		this.searchPositionRoleId = searchPositionRoleId;
	}
	public void setSearchPositionUserId(String searchPositionUserId) {
		this.searchPositionUserId = searchPositionUserId;
	}
	public void setSearchOrgUnitName(String searchOrgUnitName) {
		this.searchOrgUnitName = searchOrgUnitName;
	}
	public void setSearchRoleName(String searchRoleName) {
		this.searchRoleName = searchRoleName;
	}
	public void setSearchPackageName(String searchPackageName) {
		this.searchPackageName = searchPackageName;
	}
	public void setSearchProcessName(String searchProcessName) {
		this.searchProcessName = searchProcessName;
	}
	public void setSearchOrgUnitSymbol(String searchOrgUnitSymbol) {
		this.searchOrgUnitSymbol = searchOrgUnitSymbol;
	}


	
}
