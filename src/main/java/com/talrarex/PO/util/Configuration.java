/*
 * Holds the PO module's settings as plain getters and setters: the language, the database
 * location, search criteria, result columns, expression columns, displayed columns and
 * variable-saving actions. Each collection starts empty so that a section left out of the file can
 * still be iterated. The setters store the caller's object as given, so callers must pass non-null
 * collections to keep that rule.
 */
package com.talrarex.PO.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The PO module's configuration read from its XML file. Lists and maps that the file leaves out are
 * empty, not null, since the servlets iterate them.
 */
public class Configuration {

	private String language;
	/**
	 * The keys read by POHibernateUtil.getSession are dbtype, url, port, dbName, username and
	 * password. A copy of the whole map is the key of its session-factory cache, so locations that
	 * differ in any entry get separate factories.
	 */
	private Map<String, String> location = new HashMap<String, String>();
	private List<Map<String, String>> searchCriteria = new ArrayList<Map<String, String>>();
	private List<String> forResults = new ArrayList<String>();
	private Map<String, String> expressionColumns = new HashMap<String, String>();
	private List<Map<String, String>> columns = new ArrayList<Map<String, String>>();
	private List<Map<String, String>> saveVariablesAction = new ArrayList<Map<String, String>>();

	public void setLanguage(String language) {
		this.language = language;
	}

	public Map<String, String> getLocation() {
		return location;
	}

	public void setLocation(Map<String, String> location) {
		this.location = location;
	}

	public List<Map<String, String>> getSearchCriteria() {
		return searchCriteria;
	}

	public void setSearchCriteria(List<Map<String, String>> searchCriteria) {
		this.searchCriteria = searchCriteria;
	}

	public List<String> getForResults() {
		return forResults;
	}

	public void setForResults(List<String> forResults) {
		this.forResults = forResults;
	}

	public Map<String, String> getExpressionColumns() {
		return expressionColumns;
	}

	public void setExpressionColumns(Map<String, String> expressionColumns) {
		this.expressionColumns = expressionColumns;
	}

	public List<Map<String, String>> getColumns() {
		return columns;
	}

	public void setColumns(List<Map<String, String>> columns) {
		this.columns = columns;
	}

	public List<Map<String, String>> getSaveVariablesAction() {
		return saveVariablesAction;
	}

	public void setSaveVariablesAction(List<Map<String, String>> saveVariablesAction) {
		this.saveVariablesAction = saveVariablesAction;
	}
}
