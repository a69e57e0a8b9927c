/*
 * Collects the parts of a native query for SQLFinder: the query text, the values of its named
 * parameters and the returned columns with their Hibernate types.
 */
package com.valdador.pwfl.search.sql;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.hibernate.type.Type;

/** A native SQL query with its named parameters and the scalars (column and type) that it answers. */
public class SQLBuilder {

	private String query;
	/**
	 * Parameters are bound by name, so their order does not matter, and setting the same name
	 * again keeps the last value.
	 */
	private final Map<String, Object> parameters = new HashMap<String, Object>();
	/**
	 * Keeps insertion order, so the scalars are declared to the query in the order they were
	 * added.
	 */
	private final Map<String, Type> scalars = new LinkedHashMap<String, Type>();

	public SQLBuilder() {
	}

	public SQLBuilder(String query) {
		this.query = query;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	public void setParameter(String name, Object value) {
		parameters.put(name, value);
	}

	/**
	 * Merges into the current parameters instead of replacing them.
	 */
	public void setParameters(Map<String, Object> parameters) {
		this.parameters.putAll(parameters);
	}

	public Map<String, Type> getScalars() {
		return scalars;
	}

	public void addScalar(String column, Type type) {
		scalars.put(column, type);
	}
}
