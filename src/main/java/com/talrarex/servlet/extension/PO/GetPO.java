/*
 * Answers a paged grid request with JSON of the form {"results": [...], "total": n}, drawn from a
 * table named in a configuration file chosen by the confFilePath parameter. doPost pulls fixed and
 * process-variable criteria from that configuration, adds request filters, builds a native SQL
 * select with values bound as :p0, :p1 … through addParameter, and runs it in a Hibernate session.
 * Each row is then turned into JSON with its po_amount taken from the rows passed in "choosen",
 * and with each expression column worked out by JEP. When nonzero is true, the query is limited to
 * the chosen primary keys instead of the request filters.
 */
package com.talrarex.servlet.extension.PO;

import com.talrarex.PO.util.Configuration;
import com.talrarex.PO.util.ConfigurationHolder;
import com.talrarex.PO.util.POHibernateUtil;
import com.talrarex.PO.util.exception.ConfigFileException;
import com.talrarex.PO.util.exception.SearchException;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.util.json.extjs.gson.GsonCustomUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.cheffo.jeplite.JEP;
import org.hibernate.HibernateException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.type.AbstractStandardBasicType;
import org.hibernate.type.StandardBasicTypes;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetPO extends HttpServlet {

	public static Logger log = Logger.getLogger(GetPO.class);
	private static final long serialVersionUID = 1L;

	// Dozwolona postać nazwy kolumny przekazanej w żądaniu
	private static final Pattern SQL_IDENTIFIER_PATTERN = Pattern.compile("[A-Za-z0-9_.]+");

	public void destroy() {
		super.destroy(); 
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException { 
		// GET simply takes the POST path, so both methods behave the same.
		doPost(request, response);
	}

	@SuppressWarnings("deprecation")
	public void doPost(HttpServletRequest request, HttpServletResponse response) 
			throws ServletException, IOException {
		
		log.trace("************************* GetPO Servlet ****************************");

		// ------------------------------------------------------
		// POMOCNICZE
		PrintWriter printWriter = null;
		JSONArray results = null;
		JSONObject JSONAnswer = null;
		GsonCustomUtils gsonCustomUtils = null;
		List<Map<String,String>> selectedPOs = null;
		HashMap<String,String> amountValues = null;
		// ------------------------------------------------------
		
		Configuration conf = null;
		Map<String, String> processParams = null;
		Map<String, String> location = null;
		List<Map<String, String>> searchCriteria = null;
		List<String> forResults = null;
		List<Map<String, String>> columns = null;
		Map<String, String> expressionColumns = null;
		
		// Counts every matching row before paging and is sent back as "total". It stays 0 when the
		// search fails before the result is read, or when nonzero mode finds no chosen rows.
		int iAllResultsSize = 0;
		
		boolean bContinueSearch = true;
			
		try {
			
			gsonCustomUtils = new GsonCustomUtils();
			
			results = new JSONArray();

			// Parametry do filtrowania
			String varIds	  = request.getParameter("varIds");
			String varValues 	= request.getParameter("varValues");
			String offset 		= request.getParameter("start");
			// A missing or non-numeric start or limit throws NumberFormatException here, which the
			// outer catch logs. The answer is then an empty results array with total 0.
			int iOffset = Integer.parseInt(offset);
			String limit 		= request.getParameter("limit");
			int iLimit = Integer.parseInt(limit);
			String filterIds = request.getParameter("filterIds");
			String filterTypes = request.getParameter("filterTypes");
			String filterFroms = request.getParameter("filterFroms");
			String filterTos = request.getParameter("filterTos");
			String choosen = request.getParameter("choosen");
			String nonzero = request.getParameter("nonzero");
			// parseBoolean gives false for null or any text other than "true" in any case.
			boolean bNonzero = Boolean.parseBoolean(nonzero);
			String sortBy = request.getParameter("sortBy");
			String sortDir = request.getParameter("sortDir");
			String confFilePath = request.getParameter("confFilePath");
			
			// Parametry z ktorych wyciagane dane do filtrowania
			String[] filterIdsTab 	= null;
			String[] filterTypesTab   = null;
			String[] filterFromsTab 	= null;
			String[] filterTosTab 	= null;
			// Column filters are read only when nonzero is off, so the two modes never mix. From
			// and to values are split with limit -1, which keeps trailing empty slots: "5;" gives
			// ["5",""] and not ["5"]. Ids and types use a plain split, so trailing empty entries
			// are dropped.
			if (!bNonzero && filterIds != null && filterTypes != null &&
					filterFroms != null && filterTos != null) {
				filterIdsTab 	 = filterIds.split(";");
				filterTypesTab = filterTypes.split(";");
				filterFromsTab = filterFroms.split(";",-1);
				filterTosTab 	 = filterTos.split(";",-1);
			}
			
			processParams = new HashMap<String, String>();
			// Ids and values pair up by position, and a count mismatch raises a SearchException,
			// which ends as a warning and an empty answer. When an id appears twice, its later
			// value replaces the earlier one.
			if (StringUtils.isNotBlank(varIds) && varValues != null) {
				String[] varIdsTab = varIds.split(";",-1);
				String[] varValuesTab   = varValues.split(";",-1);
				if (varIdsTab.length != varValuesTab.length) {
					throw new SearchException("Niepoprawnie określono dane z procesu.");
				}
				for (int i=0; i<varIdsTab.length; i++) {
					processParams.put(varIdsTab[i], varValuesTab[i]);
				}
			}
			
			// Pobranie konfiguracji
			conf = ConfigurationHolder.getInstance().get(confFilePath);
			if (conf == null) {
				throw new ConfigFileException("Brak pliku konfiguracyjnego modułu PO.");
			}
			location = conf.getLocation();
			searchCriteria = conf.getSearchCriteria();
			forResults = conf.getForResults();
			
			// Maps each chosen row's primary key value to its po_amount. This map later both
			// limits the query in nonzero mode and fills po_amount in the output rows.
			if (StringUtils.isNotBlank(choosen)) {
				selectedPOs = gsonCustomUtils.getMapDataForExtJsonStore(choosen);
				String primaryKey = location.get("primaryKey");
				amountValues = new HashMap<String, String>();
				for (Map<String, String> selectedPO : selectedPOs) {
					String primaryKeyValue = selectedPO.get(primaryKey);
					String amountValue = selectedPO.get("po_amount");
					amountValues.put(primaryKeyValue, amountValue);
				}
			}
			
			// Pobranie wartości (z parametrów procesu) do kryteriów wyszukiwania
			HashMap<String,String[]> whereConditions = new HashMap<String,String[]>();
			// Turns each configured criterion into column → values. Fixed types take the
			// configured text itself, and variable types look up the process variable it names.
			// The split types give several values that are ORed later, e.g. fixedcomasplit "A,B"
			// gives ["A","B"]. Other types are ignored, and a later criterion on the same mapping
			// overwrites an earlier one.
			for (Map<String, String> oneCriteria : searchCriteria) {
				String[] columnValues = null;
				String searchType = oneCriteria.get("type");
				if (searchType.equalsIgnoreCase("fixed") || 
						searchType.equalsIgnoreCase("fixedcomasplit") ||
						searchType.equalsIgnoreCase("fixedsemicolonsplit")) {
					String columnValue = oneCriteria.get("value");
					String columnName = oneCriteria.get("mapping");
					if (searchType.equalsIgnoreCase("fixed")) {
						columnValues = new String[]{columnValue};
					} else if (searchType.equalsIgnoreCase("fixedcomasplit")) {
						columnValues = columnValue.split(",");
					} else if (searchType.equalsIgnoreCase("fixedsemicolonsplit")) {
						columnValues = columnValue.split(";");
					}
					whereConditions.put(columnName, columnValues);
				} else if (searchType.equalsIgnoreCase("variable") ||
						searchType.equalsIgnoreCase("variablecomasplit") ||
						searchType.equalsIgnoreCase("variablesemicolonsplit")) {
					String columnValue = "";
					String processVariable = oneCriteria.get("value");
					String columnName = oneCriteria.get("mapping");
					columnValue = processParams.get(processVariable);
					// A variable the process did not send is an error, while an empty value just
					// drops that criterion.
					if (columnValue == null) {
						throw new SearchException("Nie pobrano wszystkich wymaganych zmiennych z procesu.");
					} else if (columnValue.compareTo("") == 0) {
						continue; 
					}
					if (searchType.equalsIgnoreCase("variable")) {
						columnValues = new String[]{columnValue};
					} else if (searchType.equalsIgnoreCase("variablecomasplit")) {
						columnValues = columnValue.split(",");
					} else if (searchType.equalsIgnoreCase("variablesemicolonsplit")) {
						columnValues = columnValue.split(";");
					}
					whereConditions.put(columnName, columnValues);;
				}
			}
			
			// Sesja hibernate'a
			Session session = null;
			Transaction transaction = null;
			
			// Pobranie konfiguracji
			columns = conf.getColumns(); 
			expressionColumns = conf.getExpressionColumns();

			// Expression columns are left out of the SQL scalars and filters, and are computed per
			// row after the query.
			Set<String> expColsSet = expressionColumns.keySet();
			
			// Lazy match takes each bracketed token on its own: "[net]*[qty]" yields "[net]" and
			// then "[qty]".
			Pattern pattern = Pattern.compile("\\[(.+?)\\]");
			Matcher matcher = null;
			JEP jep = new JEP();
			
			// Zmienne pomocnicze + budowa zapytania
			String query = "select "; // konstruktor zapytania
			String fromSql = " from ";
			String whereSql = " where ";
			String andSql = " and ";
			String orSql = " or ";
			String comaSql = ", ";
			
			// scalarIds and scalarTypes are parallel, and index i also selects oneRecord[i] of
			// each result row. queryParams holds bound values, where index i is placeholder :pi.
			List<String> scalarIds = new ArrayList<String>();
			List<String> queryParams = new ArrayList<String>();
			List<AbstractStandardBasicType> scalarTypes = new ArrayList<AbstractStandardBasicType> ();
			List<Object[]> answer = null;

			try {
				
				session = POHibernateUtil.getSession(conf.getLocation());
				
				if (session == null || session.isOpen() == false) throw new HibernateException("Sesja jest null lub zamknieta!");
			
				String tableName = location.get("tableName");
				String primaryKey = location.get("primaryKey");
				String primaryKeyType = location.get("primaryKeyType");
				
				// The select list is forResults plus the primary key when it is absent, with the
				// last ", " cut off. For example, forResults [a,b] with key id gives "select a, b,
				// id from T".
				for (String oneForResult: forResults) {
					query += oneForResult + comaSql;
				}
				
				if (!forResults.contains(primaryKey)) {
					query += primaryKey + comaSql;
				}
				
				if (query.endsWith(comaSql)){
					query = query.substring(0, query.length() - comaSql.length());
				}
				
				query += fromSql + tableName;
				
				// Budowanie zapytania
				query += whereSql;
				
				// Sprawdzanie wszystkich kolumn - szukanie pasujących wartości
				for (Map<String, String> column : columns) {
					
					String columnId = column.get("id");
					
					if (expColsSet.contains(columnId)) continue;
					
					String columnType = column.get("type"); 
					
					scalarIds.add(columnId);
					
					// Config type to Hibernate type: float→DOUBLE, date→DATE, timestamp→TIMESTAMP,
					// int→LONG, and anything else→STRING.
					if (columnType.equalsIgnoreCase("float")) {
						scalarTypes.add(StandardBasicTypes.DOUBLE);
					}
					else if (columnType.equalsIgnoreCase("date")) {
						scalarTypes.add(StandardBasicTypes.DATE);
					}
					else if (columnType.equalsIgnoreCase("timestamp")) {
						scalarTypes.add(StandardBasicTypes.TIMESTAMP);
					}
					else if (columnType.equalsIgnoreCase("int")) {
						scalarTypes.add(StandardBasicTypes.LONG);
					}
					else {
						scalarTypes.add(StandardBasicTypes.STRING);
					}
					
					// Only criteria whose mapping matches a non-expression column id reach the
					// query. One value gives "col = :p0 and "; several give "(col = :p0 or col =
					// :p1) and ".
					if (whereConditions.containsKey(columnId)) {
						
						String[] whereValues = whereConditions.get(columnId);
						
						if (whereValues.length == 1) {
							
							String whereValue = whereValues[0];
							query += columnId + " = " + addParameter(queryParams, whereValue) + andSql;
							
						} else {
							
							query += "(";
							
							for (String whereValue : whereValues) {
								query += columnId + " = " + addParameter(queryParams, whereValue) + orSql;
							}
							
							if (query.endsWith(orSql)){
								query = query.substring(0, query.length() - orSql.length());
							}
							
							query += ")";
							
							// An empty value array, such as ",".split(","), leaves "()", which is
							// removed instead of being followed by " and ".
							if (query.endsWith("()")) {
								query = query.substring(0, query.length() - 2);
							}
							else {
								query += andSql;
							}
						}
					}
				}
				
				// Makes sure the primary key is read back, so that po_amount can be looked up per
				// row.
				if (!scalarIds.contains(primaryKey)) {
					scalarIds.add(primaryKey);
					if (primaryKeyType.equalsIgnoreCase("float")) {
						scalarTypes.add(StandardBasicTypes.DOUBLE);
					}
					else if (primaryKeyType.equalsIgnoreCase("date")) {
						scalarTypes.add(StandardBasicTypes.DATE);
					}
					else if (primaryKeyType.equalsIgnoreCase("timestamp")) {
						scalarTypes.add(StandardBasicTypes.TIMESTAMP);
					}
					else if (primaryKeyType.equalsIgnoreCase("int")) {
						scalarTypes.add(StandardBasicTypes.LONG);
					}
					else {
						scalarTypes.add(StandardBasicTypes.STRING);
					}
				}
				
				
				// Nonzero mode ORs the chosen primary keys together. With nothing chosen,
				// bContinueSearch stays false, so no rows are processed and total remains 0.
				if (bNonzero) {
					if (amountValues != null && amountValues.size() > 0) {
						query += "(";
						Iterator<String> primaryKeyValues = amountValues.keySet().iterator();
						while (primaryKeyValues.hasNext()) {
							String primaryKeyValue = primaryKeyValues.next();
							query += primaryKey + " = " + addParameter(queryParams, primaryKeyValue) + orSql;
						}
						if (query.endsWith(orSql)) {
							query = query.substring(0, query.length() - orSql.length());
						}
						query += ")";
						if (query.endsWith("()")) {
							query = query.substring(0, query.length() - 2);
						}
						else {
							query += andSql;
						}
					} else {
						bContinueSearch = false;
					}
				} else if (!bNonzero && filterIdsTab != null && filterTypesTab != null && filterFromsTab != null && filterTosTab != null &&
						filterIdsTab.length == filterTypesTab.length && filterIdsTab.length == filterFromsTab.length &&
						filterIdsTab.length == filterTosTab.length) {
					// Filtrowanie
					for (int i 	= 0; i<filterIdsTab.length;i++) {

						// Pomijanie filtrów z niepoprawną nazwą kolumny
						if (!SQL_IDENTIFIER_PATTERN.matcher(filterIdsTab[i]).matches()) continue;

						// Filter i uses the id, type, from and to at index i. This loop runs only
						// when all four arrays exist and have equal lengths; otherwise no request
						// filter applies.
						String from = filterFromsTab[i];
						String to = filterTosTab[i];

						if (StringUtils.isNotBlank(from)) {

							String columnId = filterIdsTab[i];
							String columnType = filterTypesTab[i];

							if (columnType.equalsIgnoreCase("string")) {

								// Each backslash is doubled before the value is wrapped in "*", so
								// "abc" becomes "*abc*" and is bound as "%abc%" with LIKE. A ";"
								// in the value makes ORed alternatives: "a;b" gives LIKE "%a" OR
								// LIKE "b%".
								from = from.replaceAll("\\\\","\\\\\\\\");
								from = "*" + from + "*";
								query = creatParameterWhereStatement(query,columnId,from,queryParams) + andSql;

							} else {

								if (columnType.equalsIgnoreCase("float")) {

									// Accepts a decimal comma: "3,5" becomes "3.5" and "12,"
									// becomes "12.0". The value is still bound as a string.
									from = from.replaceAll(",",".");
									if (from.endsWith(".")) {
										from = from + "0";
									}

								}
								// From alone gives a lower bound, and from plus to gives an
								// inclusive range.
								if (StringUtils.isBlank(to)) {
									query += columnId + " >= " + addParameter(queryParams, from) + andSql;
								} else {

									if (columnType.equalsIgnoreCase("float")) {
										to = to.replaceAll(",",".");
										if (to.endsWith(".")) {
											to = to + "0";
										}
									}

									query += columnId + " >= " + addParameter(queryParams, from) + " and " + columnId + " <= " + addParameter(queryParams, to) + andSql;

								}
							}
						} else if (StringUtils.isNotBlank(to)) {

							String columnId = filterIdsTab[i];
							String columnType = filterTypesTab[i];

							// With only a to value, a string filter excludes that exact value,
							// while other types get an upper bound.
							if (columnType.equalsIgnoreCase("string")) {

								query += columnId + " != " + addParameter(queryParams, to) + andSql;

							} else {

								if (columnType.equalsIgnoreCase("float")) {
									to = to.replaceAll(",",".");
									if (to.endsWith(".")) {
										to = to + "0";
									}
								}

								query += columnId + " <= " + addParameter(queryParams, to) + andSql;
							}
						}
					}
				}
				
				// The trailing " and " has to go first, so that a lone " where " can then be seen
				// and removed: "select a from T where " becomes "select a from T".
				if (query.endsWith(andSql)){
					query = query.substring(0, query.length() - andSql.length());
				}
				if (query.endsWith(whereSql)) {
					query = query.substring(0, query.length() - whereSql.length());
				}
				
				// Sortowanie / "ORDER BY"
				String orderBy = "";
				if (StringUtils.isNotBlank(sortBy) && SQL_IDENTIFIER_PATTERN.matcher(sortBy).matches()) {
					// Any sort direction other than ASC or DESC becomes ASC. A sortBy that fails
					// the identifier check adds no ORDER BY at all.
					if (!"ASC".equalsIgnoreCase(sortDir) && !"DESC".equalsIgnoreCase(sortDir)) sortDir = "ASC";
					orderBy = " ORDER BY " + sortBy + " " + sortDir;
				}
				query += orderBy;
				
				log.info("Zapytanie: " + query);

				transaction = session.beginTransaction();
				
				SQLQuery sqlQuery = session.createSQLQuery(query);
				
				// The name "p"+i matches the placeholder addParameter returned for list index i,
				// so the order of placeholders in the text does not matter.
				for (int i = 0; i < queryParams.size(); i++) {
					sqlQuery.setString("p" + i, queryParams.get(i));
				}
				
				// Declaring the scalars fixes which columns each result array holds, and in what
				// order.
				for (int i = 0; i < scalarIds.size(); i++) {
					sqlQuery.addScalar(scalarIds.get(i), scalarTypes.get(i));
				}

				// The whole result is loaded, and paging happens in memory below.
				answer = sqlQuery.list();
				
				if (answer != null && bContinueSearch) {
				
					iAllResultsSize = answer.size();
					
					// A limit of 0 means every row from the offset on. For example, start 20 and
					// limit 10 over 25 rows returns rows 20–24 with total 25.
					if (iLimit == 0) {
						iLimit = iAllResultsSize;
					}
					
					// Przetwarzanie odpowiedzi
					for (int j = iOffset; j < (iOffset + iLimit) && (j < iAllResultsSize); j++) {
						
						Object[] oneRecord = answer.get(j);
						
						Map<String,String> oneHelpResult = new HashMap<String,String>();
						JSONObject oneResult = new JSONObject();
						
						for (int i = 0; i < scalarIds.size(); i++) {
							String columnName = scalarIds.get(i);
							String columnValue = "";
							Object oObj = oneRecord[i];
							// SQL NULL becomes an empty string in the JSON.
							if (oObj != null) {
								columnValue = oObj.toString();
							}
							oneHelpResult.put(columnName, columnValue);
							oneResult.put(columnName, columnValue);
						}
						
						// Defaults to "0" and is replaced when this row's primary key, as text,
						// matches a chosen row. A LONG key 5 is compared as "5".
						String amountValue = "0";
						
						if (amountValues != null && amountValues.size() > 0) {
							String primaryKeyValue = oneHelpResult.get(primaryKey);
							if (amountValues.containsKey(primaryKeyValue)) {
								amountValue = amountValues.get(primaryKeyValue);
							}
						}
						
						oneResult.put("po_amount",amountValue);
						
						for (String expColId : expColsSet) {
							
							String expression = expressionColumns.get(expColId);
							
							matcher = pattern.matcher(expression);
							
							// Each [token] becomes the row's non-blank value for that column;
							// failing that, the token itself if it parses as a float, else 0 with
							// a warning. With net "10", "[net]*[1.5]" becomes "10*1.5". replace
							// swaps every copy of the token at once.
							while (matcher.find()) {
								String match = matcher.group();
								String value = match.substring(1,match.length()-1);
								String valueFromResult = oneHelpResult.get(value);
								if (StringUtils.isNotBlank(valueFromResult)) {
									expression = expression.replace(match, valueFromResult);
								} else {
									try {
										Float.parseFloat(value);
									} catch (NumberFormatException nfe) {
										log.warn("W expressionColumn, wartosc w nawiasie " +
												match + " nie jest ani liczba, ani nazwa kolumny. " +
												"Ustawiana wartosc 0");
										value = "0";
									}
									expression = expression.replace(match, value);
								}
							}
							
							jep.parseExpression(expression);
							
							double d = 0;
							// An evaluation failure leaves 0, so the column shows "0.0".
							try {
								d = jep.getValue();
							} catch (Exception e) {}
							
							oneResult.put(expColId, String.valueOf(d));
						}
						
						results.put(oneResult);
					}
				}

				// commit transaction
				transaction.commit();

			} catch (Exception e) {
				//rollback
				try {
					// Rolls back only a transaction that was begun, then passes the original
					// exception to the outer handlers.
					if (transaction != null && session.isOpen()) transaction.rollback();
				} catch (HibernateException he1) {
					throw he1;
				}
				throw e;
			} finally {
				try {
					// The session is closed on success and on failure alike.
					if (session != null && session.isOpen()) session.close();
				} catch (HibernateException he) {
					throw he;
				}
			}
			
		} catch (SearchException e) {
			log.warn(e.getMessage());
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		} finally {
			try {
				
				// This always runs and sends the rows gathered so far together with the full
				// count. After an early failure that means {"results":[],"total":0}.
				JSONAnswer = new JSONObject();
				JSONAnswer.put("results", results);
				JSONAnswer.put("total", iAllResultsSize);
				
				response.setContentType("application/json;charset=UTF-8");
				printWriter = response.getWriter();
				printWriter.print(JSONAnswer);
				
			} catch (Exception e) {
				log.error(e.getMessage(),e);
			}
			if (printWriter != null) {
				printWriter.close();
			}
		}
	} 

	// Podwaja apostrofy, aby wartość nie mogła zamknąć literału SQL
	private static String escapeSqlValue(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	// Dodaje wartość do listy parametrów i zwraca nazwę parametru w zapytaniu
	private static String addParameter(List<String> params, String value) {
		params.add(value);
		return ":p" + (params.size() - 1);
	}

	/**
	 * An empty value returns the query unchanged. Otherwise the value is split on ";" into ORed
	 * alternatives, each bound through addParameter, with "*" turned into "%" and LIKE used when a
	 * wildcard is present. Both sides are wrapped for case-insensitive comparison unless the field
	 * is blank or processdefinitions.processdefinitionid; in that case a single value also uses
	 * LIKE. More than one alternative gets outer parentheses.
	 */
	private static String creatParameterWhereStatement(String sQuerry,
			String sFieldName, String sValue, List<String> params) {
		if (StringUtils.isEmpty(sValue))
			return sQuerry;
		boolean bCaseInsensitive = StringUtils.isNotBlank(sFieldName)
				&& sFieldName.compareToIgnoreCase("processdefinitions.processdefinitionid") != 0;
		String[] asValues = sValue.contains(";") ? sValue.split(";") : new String[] { sValue };
		StringBuilder sbOrQuery = new StringBuilder();
		for (String value : asValues) {
			boolean bLikeQuery = value.indexOf('*') != -1 || value.indexOf('%') != -1;
			String parameter = addParameter(params, value.replace('*', '%'));
			if (sbOrQuery.length() > 0)
				sbOrQuery.append(" OR ");
			sbOrQuery.append(" ( ");
			if (bCaseInsensitive) {
				sbOrQuery.append(NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(sFieldName));
				sbOrQuery.append(bLikeQuery ? " LIKE " : " = ");
				sbOrQuery.append(NativeDatabase.getImplementation().getCaseInsensitiveComparisonQueryPart(parameter));
			} else {
				sbOrQuery.append(sFieldName);
				sbOrQuery.append(bLikeQuery || asValues.length == 1 ? " LIKE " : " = ");
				sbOrQuery.append(parameter);
			}
			sbOrQuery.append(" ) ");
		}
		return sQuerry + (asValues.length > 1 ? "( " + sbOrQuery.toString() + " ) " : sbOrQuery.toString());
	}
	
    private static String creatWhereStatement(String sQuerry,
			String sFieldName, String sValue, boolean bUpperCase) {
		if (sValue == null)
			sValue = "";
		if (sValue.compareToIgnoreCase("") != 0) {
			if (sValue.contains(";")) {
				String asValues[] = sValue.split(";");
				StringBuilder sbOrQuery = new StringBuilder();
				for (int i = 0; i < asValues.length; i++) {
					boolean bLikeQuery = false;
					if (asValues[i].indexOf("*") != -1
							|| asValues[i].indexOf("%") != -1) {
						if (asValues[i].matches(".*\\\\.*")) {
							asValues[i] = asValues[i].replaceAll("\\\\",
									"\\\\\\\\");
						}
						bLikeQuery = true;
						asValues[i] = asValues[i].replace('*', '%');
					}
					if (sbOrQuery.length() > 0)
						sbOrQuery.append(" OR ");
					if (StringUtils.isNotBlank(sFieldName)
							&& sFieldName
									.compareToIgnoreCase("processdefinitions.processdefinitionid") != 0) {
						sbOrQuery.append(" ( ");
						if (bUpperCase) {
							sbOrQuery
									.append(NativeDatabase
											.getImplementation()
											.getCaseInsensitiveComparisonQueryPart(
													sFieldName));
						} else {
							sbOrQuery.append(sFieldName);
						}
						if (bLikeQuery) {
							sbOrQuery.append(" LIKE ");
						} else {
							sbOrQuery.append(" = ");
						}
						if (bUpperCase) {
							sbOrQuery
									.append(NativeDatabase
											.getImplementation()
											.getCaseInsensitiveComparisonQueryPart(
													"'" + asValues[i] + "'"));
						} else {
							sbOrQuery.append("'" + asValues[i] + "'");
						}
						sbOrQuery.append(" ) ");
					} else {
						sbOrQuery.append(" ( ");
						sbOrQuery.append(sFieldName);
						if (bLikeQuery) {
							sbOrQuery.append(" LIKE ");
						} else {
							sbOrQuery.append(" = ");
						}
						sbOrQuery.append("'" + asValues[i] + "'");
						sbOrQuery.append(" ) ");
					}
				}
				sQuerry += "( " + sbOrQuery.toString() + " ) ";
			} else {
				if (sValue.indexOf("*") != -1 || sValue.indexOf("%") != -1) {

					if (sValue.matches(".*\\\\.*")) {
						sValue = sValue.replaceAll("\\\\", "\\\\\\\\");
					}
					sValue = sValue.replace('*', '%');

					if (StringUtils.isNotBlank(sFieldName)
							&& sFieldName
									.compareToIgnoreCase("processdefinitions.processdefinitionid") != 0) {
						if (bUpperCase) {
							sQuerry += NativeDatabase
									.getImplementation()
									.getCaseInsensitiveComparisonQueryPart(
											sFieldName)
									+ " LIKE "
									+ NativeDatabase
											.getImplementation()
											.getCaseInsensitiveComparisonQueryPart(
													"'" + sValue + "'");
						} else {
							sQuerry += sFieldName + " LIKE " + "'" + sValue
									+ "'";
						}
					} else {
						sQuerry += sFieldName + " LIKE " + "'" + sValue + "'";
					}
				} else {
					if (StringUtils.isNotBlank(sFieldName)
							&& sFieldName
									.compareToIgnoreCase("processdefinitions.processdefinitionid") != 0) {
						if (bUpperCase) {
							sQuerry += NativeDatabase
									.getImplementation()
									.getCaseInsensitiveComparisonQueryPart(
											sFieldName)
									+ " = "
									+ NativeDatabase
											.getImplementation()
											.getCaseInsensitiveComparisonQueryPart(
													"'" + sValue + "'");
						} else {
							sQuerry += sFieldName + " = " + "'" + sValue + "'";
						}
					} else {
						sQuerry += sFieldName + " LIKE " + "'" + sValue + "'";
					}
				}
			}
		}
		return sQuerry;
	}
}
