package com.valdador.pwfl.search.sql;

import java.util.List;
import java.util.Map;

/** Runs native SQL on the platform's database. */
public interface SQLFinder {

	/** The rows of the builder's query, each a map from scalar name to value. */
	List<Map<String, Object>> find(SQLBuilder builder);
}
