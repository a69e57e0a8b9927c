/*
 * Reads the module's XML configuration file for one process, validates it section by section and
 * answers with a single JSON object. It also stores a parsed Configuration in ConfigurationHolder,
 * keyed by the file path. GET and POST both run doPost, which walks the document in a fixed order:
 * language and JavaScript hooks, the Search/Location database settings and search criteria, page
 * size and window title, column definitions and sort order, optional buttons, and the
 * Save/SaveVariablesAction variable mapping. Each section adds keys to one local JSONObject and,
 * where needed, to the Configuration. A failure in any section stops the parse, and the finally
 * block still tries to write the JSON gathered so far together with the status fields createConf,
 * answerMessage and initialChoice.
 */
package com.talrarex.servlet.extension.PO;

import com.talrarex.PO.util.Configuration;
import com.talrarex.PO.util.ConfigurationHolder;
import com.talrarex.PO.util.POTools;
import com.talrarex.PO.util.SharkPOFunctions;
import com.talrarex.PO.util.XMLAnalyzer;
import com.talrarex.PO.util.exception.ConfigFileException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Servlet implementation class CreateConfiguration
 */
public class CreateConfiguration extends HttpServlet {

	/**
	 * Shared across all requests; problems in the configuration file are logged at warn level, and
	 * unexpected exceptions at error level with their stack trace.
	 */
	public static Logger log = Logger.getLogger(CreateConfiguration.class);
	private static final long serialVersionUID = 1L;

	/**
	 * Only delegates to HttpServlet; the servlet keeps no per-instance state that would need
	 * releasing.
	 */
	public void destroy() {
		super.destroy();
	}

	/**
	 * GET is answered exactly like POST, so processId and activityId may also arrive in the query
	 * string.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	/**
	 * Builds the reply in one pass: each value is put into JSONConfiguration as soon as it passes
	 * its checks, so a failed request still returns the keys collected before the throw.
	 * Throughout, getElementsByTagName matches every descendant, only the first match is used, and
	 * an element's value is the value of its first child node. ConfigFileException messages reach
	 * the client unchanged; any other exception gets a fixed message and is logged in full.
	 */
	@SuppressWarnings("unchecked")
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		log.trace("************************* CreateConfiguration Servlet ****************************");
		// Everything is declared outside the try so that the finally block can read
		// JSONConfiguration and JSONChoosen; JSONChoosen stays null until the Save section is
		// reached.
		PrintWriter printWriter = null;
		JSONObject JSONConfiguration = null;
		JSONArray JSONColumns = null;
		JSONArray JSONButtons = null;
		JSONArray JSONFormVariables = null;
		JSONArray JSONGridVariables = null;
		JSONArray JSONExpressionCols = null;
		JSONArray JSONChoosen = null;
		
		boolean bSuccess = false;
		String answerMessage = "";
		Configuration conf = null;
		Document confFile = null;
		File file = null;
		Map<String, String> location = null;
		List<Map<String, String>> searchCriteria = null;
		List<String> forResults = null;
		Map<String, String> expressionColumns = null;
		List<Map<String, String>> columns = null;
		List<Map<String, String>> saveVariablesAction = null;
		String varIds = "";
		Map<String, Object> activityContextMap = null;
		// ---------------- PARSOWANIE ----------------------
		try {
			
			// Created before anything can fail, so that even a missing file gives the finally
			// block an object to add the status fields to.
			JSONConfiguration = new JSONObject();			
			conf = new Configuration();

			// processId selects the configuration file; activityId is used only later, to read the
			// activity context when saved variables are configured.
			String processId = request.getParameter("processId");
			String activityId = request.getParameter("activityId");

			// This path is also the key under which the finished Configuration is stored, and it
			// is echoed back to the client as confFilePath.
			String confFilePath = POTools.getConfFilePath(processId, request);
			file = new File(confFilePath);
			// A missing file ends the request with a ConfigFileException, whose message becomes
			// answerMessage with createConf false.
			if (!file.exists()) {
				throw new ConfigFileException(
						"Brak pliku konfiguracyjnego modulu PO");
			}
			
			// A null result from the conversion is treated like a parse failure and gets its own
			// message.
			confFile = XMLAnalyzer.convertFileToXML(file);
			if (confFile == null) {
				throw new ConfigFileException(
						"Blad podczas analizy pliku konfiguracyjnego modulu PO");
			}
			//normalizacja pliku
			confFile.getDocumentElement().normalize();

			// The root name is compared case-sensitively, so any other root element rejects the
			// file.
			String rootElement = confFile.getDocumentElement().getNodeName();
			if (!rootElement.equals("POModuleConfig")) {
				throw new ConfigFileException(
						"Plik nie jest plikiem konfiguracyjnym modulu PO");
			}
			
			// POBIERAM JEZYK
			
			NodeList languageList = confFile.getElementsByTagName("Language");
			// Language is optional. When present with a blank value it falls back to the default
			// below; when the element has no child node, no language is set and the JSON has no
			// language key.
			if (languageList != null && languageList.getLength() > 0) {
				Node oneLanguage = languageList.item(0);
				if (oneLanguage.getNodeType() == Node.ELEMENT_NODE) {
					
					Element languageElem = (Element) oneLanguage;
					NodeList languageValue = languageElem.getChildNodes();
					if (languageValue != null && languageValue.getLength() > 0) {
						Node childNode = languageValue.item(0);
						String language = childNode.getNodeValue();
						// sprawdzenie czy jezyk nie byl pusty
						if (StringUtils.isBlank(language)) {
							language = "polski";
						}
						conf.setLanguage(language);
						JSONConfiguration.put("language", language);
					}
				}
			}			
			
			// JavaScriptActions is optional; when it is missing, none of the four *Js keys appear
			// in the JSON.
			NodeList jsActionsList = confFile.getElementsByTagName("JavaScriptActions");
			if (jsActionsList != null && jsActionsList.getLength() > 0) {
				Node oneJsActions = jsActionsList.item(0);				
				Element jsActionsElem = (Element) oneJsActions;
				if(jsActionsElem != null){					
					// DOM getAttribute gives an empty string for a missing attribute, and the null
					// checks below also turn a null into "", so each hook is sent as a string.
					String beforerenderJs = jsActionsElem.getAttribute("beforerender");
					String beforechangeamountJs = jsActionsElem.getAttribute("beforechangeamount");
					String changeamountJs = jsActionsElem.getAttribute("changeamount");
					String saveJs = jsActionsElem.getAttribute("save");
					if(beforerenderJs == null){ beforerenderJs = ""; }
					if(beforechangeamountJs == null){ beforechangeamountJs = ""; }
					if(changeamountJs == null){ changeamountJs = ""; }
					if(saveJs == null){ saveJs = ""; }
					//Put to JSON Conf
					JSONConfiguration.put("beforerenderJs", beforerenderJs);
					JSONConfiguration.put("beforechangeamountJs", beforechangeamountJs);
					JSONConfiguration.put("changeamountJs", changeamountJs);
					JSONConfiguration.put("saveJs", saveJs);
				}
			}
			
			// POBIERAM LOKALIZACJE PO
			
			NodeList searchList = confFile.getElementsByTagName("Search");
			if (searchList == null) {
				throw new ConfigFileException(
						"Brak sekcji wyszukiwania PO (Search) w pliku konfiguracyjnym modulu PO");
			}
			// moze byc tylko jeden bo musi byc unikalna, ale mimo wszystko na
			// wszelki wypadek biore pierwszy
			Node oneSearch = searchList.item(0);
			if (oneSearch.getNodeType() != Node.ELEMENT_NODE) {
				throw new ConfigFileException(
						"Brak sekcji wyszukiwania PO (Search) w pliku konfiguracyjnym modulu PO");
			}
			// Location and Criteria are looked up only under this first Search element.
			Element searchElem = (Element) oneSearch;
			NodeList locationList = searchElem
					.getElementsByTagName("Location");
			if (locationList == null) {
				throw new ConfigFileException(
						"Brak sekcji lokalizacji wyszukiwania PO (Location) w pliku konfiguracyjnym modulu PO");
			}
			// Exactly one Location descendant is allowed under Search; two of them reject the file
			// even if one is nested deeper.
			if (locationList.getLength() != 1) {
				throw new ConfigFileException(
						"sekcja lokalizacji wyszukiwania PO (Location) musi byc unikalna");
			}
			Node oneLocation = locationList.item(0);
			if (oneLocation.getNodeType() != Node.ELEMENT_NODE) {
				throw new ConfigFileException(
						"Brak sekcji lokalizacji wyszukiwania PO (Location) w pliku konfiguracyjnym modulu PO");
			}

			// These stay empty when a sub-element is not an element node. Username and password
			// also stay empty when there is no Authorization element.
			String dbType = "";
			String url = "";
			String port = "";
			String dbName = "";
			String username = "";
			String password = "";
			String tableName = "";
			String primaryKey = "";
			String primaryKeyType = "";

			Element locationElem = (Element) oneLocation;
			// dbtype
			NodeList dbTypeList = locationElem.getElementsByTagName("DBType");
			if (dbTypeList == null) {
				throw new ConfigFileException(
						"Brak sekcji typ bazy danych (Location/DBType) w pliku konfiguracyjnym modulu PO");
			}
			// Only the first DBType under Location is read, and its text is not compared against
			// any list of supported types here.
			Node oneDbType = dbTypeList.item(0);
			if (oneDbType.getNodeType() == Node.ELEMENT_NODE) {
				Element dbTypeElem = (Element) oneDbType;
				NodeList dbTypeValue = dbTypeElem.getChildNodes();
				if (dbTypeValue == null || dbTypeValue.getLength() == 0) {
					throw new ConfigFileException(
							"Brak wartosci w sekcji typ bazy danych (Location/DBType) w pliku konfiguracyjnym modulu PO");
				}
				dbType = dbTypeValue.item(0).getNodeValue();
			}
			// TODO sprawdzic, czy jest on obslugiwany, jezeli nie - zwrocic
			// blad
			// URL
			NodeList urlList = locationElem.getElementsByTagName("URL");
			if (urlList == null) {
				throw new ConfigFileException(
						"Brak sekcji URL bazy danych (Location/URL) w pliku konfiguracyjnym modulu PO");
			}
			Node oneUrl = urlList.item(0);
			// The URL text, the port attribute and the dbname attribute all go into the location
			// map; port may be empty, but a blank dbname rejects the file.
			if (oneUrl.getNodeType() == Node.ELEMENT_NODE) {
				Element urlElem = (Element) oneUrl;
				NodeList urlValue = urlElem.getChildNodes();
				if (urlValue == null || urlValue.getLength() == 0) {
					throw new ConfigFileException(
							"Brak wartosci w sekcji URL bazy danych (Location/URL) w pliku konfiguracyjnym modulu PO");
				}
				url = urlValue.item(0).getNodeValue();
				port = urlElem.getAttribute("port");
				dbName = urlElem.getAttribute("dbname");
				// dbname jest wymagane
				if (StringUtils.isBlank(dbName)) {
					throw new ConfigFileException(
							"Brak atrybutu nazwy bazy danych (Location/URL) w pliku konfiguracyjnym modulu PO");
				}
			}
			// AUTORYZACJA
			NodeList authorizationList = confFile
					.getElementsByTagName("Authorization");
			// Authorization is searched in the whole document, not only under Location, so the
			// first one anywhere is used. When it is absent the credentials stay empty; when it is
			// present, both attributes must be non-blank.
			if (authorizationList != null && authorizationList.getLength() > 0) {
				Node oneAuthorization = authorizationList.item(0);
				Element authorizationElem = (Element) oneAuthorization;
				if (authorizationElem == null) {
					throw new ConfigFileException(
							"Brak sekcji autoryzacji (Location/Authorization) w pliku konfiguracyjnym modulu PO");
				}
				username = authorizationElem.getAttribute("username");
				password = authorizationElem.getAttribute("password");
				// w przypadku authorizacji musza zostac podane wartosci
				// username i password
				if (StringUtils.isBlank(username)) {
					throw new ConfigFileException(
							"Brak atrybutu uzytkownika (Location/Authorization) w pliku konfiguracyjnym modulu PO");
				}
				if (StringUtils.isBlank(password)) {
					throw new ConfigFileException(
							"Brak atrybutu hasla (Location/Authorization) w pliku konfiguracyjnym modulu PO");
				}
			}
			// NAZWA TABELI:
			NodeList tableNameList = locationElem
					.getElementsByTagName("TableName");
			if (tableNameList == null) {
				throw new ConfigFileException(
						"Brak sekcji nazwy tabeli w bazie danych (Location/TableName) w pliku konfiguracyjnym modulu PO");
			}
			// TableName must exist under Location and its text must be non-blank.
			Node oneTableName = tableNameList.item(0);
			if (oneTableName.getNodeType() == Node.ELEMENT_NODE) {
				Element tableNameElem = (Element) oneTableName;
				NodeList tableNameValue = tableNameElem.getChildNodes();
				if (tableNameValue == null || tableNameValue.getLength() == 0) {
					throw new ConfigFileException(
							"Brak sekcji nazwy tabeli w bazie danych (Location/TableName) w pliku konfiguracyjnym modulu PO");
				}
				tableName = tableNameValue.item(0).getNodeValue();
				if (StringUtils.isBlank(tableName)) {
					throw new ConfigFileException(
							"Brak wartosci sekcji nazwy tabeli w bazie danych (Location/TableName) w pliku konfiguracyjnym modulu PO");
				}
			}
			// PRIMARY KEY:
			NodeList primnaryKeyList = locationElem
					.getElementsByTagName("PrimaryKey");
			if (primnaryKeyList == null) {
				throw new ConfigFileException(
						"Brak sekcji unikalnego klucza (Location/PrimaryKey) w pliku konfiguracyjnym modulu PO");
			}
			// PrimaryKey needs both non-blank text and a non-blank type attribute. Its text is
			// later compared with the "from" attribute of saved variables to find the key values
			// of earlier choices.
			Node onePrimaryKey = primnaryKeyList.item(0);
			if (onePrimaryKey.getNodeType() == Node.ELEMENT_NODE) {
				Element primaryKeyElem = (Element) onePrimaryKey;
				NodeList primaryKeyValue = primaryKeyElem.getChildNodes();
				if (primaryKeyValue == null || primaryKeyValue.getLength() == 0) {
					throw new ConfigFileException(
							"Brak wartosci w sekcji unikalnego klucza (Location/PrimaryKey) w pliku konfiguracyjnym modulu PO");
				}
				primaryKey = primaryKeyValue.item(0).getNodeValue();
				primaryKeyType = primaryKeyElem.getAttribute("type");
				if (StringUtils.isBlank(primaryKey)) {
					throw new ConfigFileException(
							"Brak wartosci sekcji unikalnego klucza (Location/PrimaryKey) w pliku konfiguracyjnym modulu PO");
				}
				if (StringUtils.isBlank(primaryKeyType)) {
					throw new ConfigFileException(
							"Brak atrybutu typu unikalnego klucza (Location/PrimaryKey) w pliku konfiguracyjnym modulu PO");
				}
			}
			// dodaj jeszcze do JSONa
			JSONConfiguration.put("primaryKey", primaryKey);
			// Only the type is lowercased, both here and in the location map: for example,
			// type="VARCHAR" becomes "varchar", while the key name keeps its case.
			JSONConfiguration.put("primaryKeyType", primaryKeyType.toLowerCase());
			
			// ZAPISUJE LOKALIZACJE do CONF
			// teraz mam wszystkie potrzebne informacjie - zapisuje je na mapie i
			// z niej robie obiekt Lcation
			// DBTYPE
			location = new HashMap<String, String>();
			// All nine keys are put on every pass that gets this far, with empty strings for
			// optional values that were not given.
			location.put("dbtype", dbType);
			// URL, port i nazwa bazy
			location.put("url", url);
			location.put("port", port);
			location.put("dbName", dbName);
			// AUTHORIZATION
			location.put("username", username);
			location.put("password", password);
			// PRIMARY KEY:
			// na pozniejsze przwetworzenie
			location.put("tableName", tableName);
			location.put("primaryKey", primaryKey);
			location.put("primaryKeyType", primaryKeyType.toLowerCase());

			conf.setLocation(location);
			if (conf.getLocation().isEmpty()) {
				throw new ConfigFileException(
						"Nie okreslono lokalizacji pobierania PO");
			}

			// POBRAC PARAMETRY WYSZUKIWANIA
			NodeList criteriaList = searchElem.getElementsByTagName("Criteria");
			// Criteria are optional. The list is created and set on conf only when at least one
			// Criteria element exists, and it can still end up empty if every criterion is
			// skipped.
			if (criteriaList != null && criteriaList.getLength() > 0) {
				searchCriteria = new ArrayList<Map<String, String>>();
				Map<String, String> oneCriteriaMap = null;
				for (int i = 0; i < criteriaList.getLength(); i++) {
					Node oneCriteria = criteriaList.item(i);
					if (oneCriteria.getNodeType() == Node.ELEMENT_NODE) {
						// A fresh map is made for each criterion, but it is added to
						// searchCriteria only at the end, once a non-blank Mapping has been found.
						oneCriteriaMap = new HashMap<String, String>();
						Element criteriaElem = (Element) oneCriteria;
						// Type
						NodeList criteriaTypeList = criteriaElem
								.getElementsByTagName("Type");
						if (criteriaTypeList != null) {
							Node oneCriteriaType = criteriaTypeList.item(0);
							if (oneCriteriaType != null && oneCriteriaType.getNodeType() == Node.ELEMENT_NODE) {
								Element criteriaTypeElem = (Element) oneCriteriaType;
								NodeList criteriaTypeValue = criteriaTypeElem
										.getChildNodes();
								if (criteriaTypeValue == null
										|| criteriaTypeValue.getLength() == 0) {
									// brak typu - kryterium pomijane
								} else {
									String criteriaType = criteriaTypeValue
											.item(0).getNodeValue();
									// Six types are accepted, compared without regard to case. Any
									// other type, or a null, skips the criterion without an error.
									// The stored type keeps its original casing, for example
									// "Variable".
									if (criteriaType == null
											|| (!criteriaType
													.equalsIgnoreCase("fixed")
													&& !criteriaType
													.equalsIgnoreCase("fixedcomasplit")
													&& !criteriaType
													.equalsIgnoreCase("fixedsemicolonsplit")
													&& !criteriaType
													.equalsIgnoreCase("variable")
													&& !criteriaType
													.equalsIgnoreCase("variablecomasplit") && !criteriaType
													.equalsIgnoreCase("variablesemicolonsplit"))) {
										// nieobslugiwany typ - kryterium pomijane
									} else {
										// jezeli jest zle sformatowane, to i
										// tak
										// nie dodam, wiec ich nie sprawdzam
										// VALUE
										NodeList criteriaValueList = criteriaElem
												.getElementsByTagName("Value");
										if (criteriaValueList != null) {
											Node oneCriteriaValue = criteriaValueList
													.item(0);
											// The Value element is optional: when it is absent or
											// has no text, the value stays "" and the criterion
											// can still be kept.
											if (oneCriteriaValue == null || oneCriteriaValue.getNodeType() == Node.ELEMENT_NODE) {
												String criteriaValue = "";
												Element criteriaValueElem = (Element) oneCriteriaValue;
												NodeList criteriaValueValue = criteriaValueElem == null ? null
														: criteriaValueElem.getChildNodes();
												if (criteriaValueValue == null
														|| criteriaValueValue
																.getLength() == 0) {
													// brak wartosci - zostaje pusta
												} else {
													criteriaValue = criteriaValueValue
															.item(0)
															.getNodeValue();
													// sprawdzenie czy wartosc
													// nie
													// byla pusta
													if (criteriaValue == null) {
														criteriaValue = "";
													}
												}
												// MAPPING
												NodeList criteriaMappingList = criteriaElem
														.getElementsByTagName("Mapping");
												if (criteriaMappingList != null) {
													Node oneCriteriaMapping = criteriaMappingList
															.item(0);
													if (oneCriteriaMapping != null && oneCriteriaMapping
															.getNodeType() == Node.ELEMENT_NODE) {
														Element criteriaMappingElem = (Element) oneCriteriaMapping;
														NodeList criteriaMappingValue = criteriaMappingElem
																.getChildNodes();
														// An empty Mapping element gives null here, and a
														// blank mapping drops the whole criterion, including
														// its contribution to varIds.
														String criteriaMapping = criteriaMappingValue
																.getLength() == 0 ? null : criteriaMappingValue
																.item(0)
																.getNodeValue();
														if (!StringUtils
																.isBlank(criteriaMapping)) {
															// Jezeli podano
															// criteria jako
															// zmienna, to trzeba
															// zapisac Id a
															// wiec zapisuje to
															// sobie do zmiennej
															if (criteriaType
																	.equalsIgnoreCase("variable")
																	|| criteriaType
																	.equalsIgnoreCase("variablecomasplit")
																	|| criteriaType
																	.equalsIgnoreCase("variablesemicolonsplit")) {
																varIds += criteriaValue+";";
															}
															oneCriteriaMap.put(
																	"type",
																	criteriaType);
															oneCriteriaMap
																	.put("value",
																			criteriaValue);
															oneCriteriaMap
																	.put("mapping",
																			criteriaMapping);
															// jezeli mamy
															// wypelnione
															// wszystkie pola to
															// dodaj
															searchCriteria
																	.add(oneCriteriaMap);
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
				// usuwam ostatni srednik:
				if(varIds.endsWith(";")){
					// Only the last separator is removed. After this block, varIds is put into the
					// JSON in every case, as an empty string when no variable criterion was kept.
					varIds = varIds.substring(0, varIds.length()-1);
				}
				conf.setSearchCriteria(searchCriteria);
			}
			//Dodaje do konfiguracji liste ID kolumn bedacych zmiennymi
			JSONConfiguration.put("varIds", varIds);
			
			// POBIERAJ POZYCJE PO STRONIE
			NodeList pageSizeList = confFile.getElementsByTagName("PageSize");
			// PageSize is optional; without a usable element, no pageSize key is sent.
			if (pageSizeList != null && pageSizeList.getLength() > 0) {
				Node onePageSize = pageSizeList.item(0);
				Element pageSizeElem = (Element) onePageSize;
				
				if (onePageSize.getNodeType() == Node.ELEMENT_NODE) {
					NodeList pageSizeValue = pageSizeElem.getChildNodes();
					if (pageSizeValue != null && pageSizeValue.getLength() > 0) {
						Node childNode = pageSizeValue.item(0);
						String pageSize = childNode.getNodeValue();
						// sprawdzenie czy wartosc nie byla pusta
						if (StringUtils.isBlank(pageSize)) {
							// A blank value falls back to 50, which then goes through the same
							// validation as a configured value.
							pageSize = "50";
						}
						// The parse only validates the value; the JSON receives the original
						// string, so "25" is sent as the string "25". For "0" or "-3" the
						// ConfigFileException thrown inside passes through, because the catch
						// handles only NumberFormatException. Text such as "abc" produces the
						// message about a non-numeric value.
						try {
							int iPageSize = Integer.parseInt(pageSize);
							if(iPageSize < 1){
								throw new ConfigFileException("W sekcji wielkości strony (PageSize) podano wartość niedodatnią.");
							}
						} catch (NumberFormatException e) {
							throw new ConfigFileException("W sekcji wielkości strony (PageSize) nie podano wartości liczbowej.");
						}
						
						JSONConfiguration.put("pageSize", pageSize);
					}
				}
			}
			
			// POBIERAM TYTUL OKNA
			NodeList windowTitleList = confFile.getElementsByTagName("WindowTitle");
			// Starts empty, so both a missing element and a blank value end in the fixed default
			// title below.
			String windowTitle = "";
			if (windowTitleList != null && windowTitleList.getLength() > 0) {
				Node oneWindowTitle = windowTitleList.item(0);
				if (oneWindowTitle.getNodeType() == Node.ELEMENT_NODE) {
					Element windowTitleElem = (Element) oneWindowTitle;
					NodeList windowTitleValue = windowTitleElem.getChildNodes();
					if (windowTitleValue != null && windowTitleValue.getLength() > 0) {
						Node childNode = windowTitleValue.item(0);
						windowTitle = childNode.getNodeValue();
					}
				}
			}
			if (StringUtils.isBlank(windowTitle)) {
				windowTitle = "Okno wyboru zamówień";
			}					
			JSONConfiguration.put("windowTitle", windowTitle);
			
			// POBIERAM JAKIE KOLUMNY MAJA BYC POBIERANE Z BAZY
			NodeList columnsList = confFile.getElementsByTagName("Columns");
			// The Columns section is required, and it must contain at least one Column descendant.
			if (columnsList == null || columnsList.getLength() == 0) {
				throw new ConfigFileException(
						"Brak sekcji kolumn (Columns) w pliku konfiguracyjnym modulu PO.");
			}
			Node oneColumns = columnsList.item(0);
			if (oneColumns.getNodeType() != Node.ELEMENT_NODE) {
				throw new ConfigFileException(
						"Brak sekcji kolumn (Columns) w pliku konfiguracyjnym modulu PO.");
			}
			Element columnsElem = (Element) oneColumns;
			NodeList columnList = columnsElem.getElementsByTagName("Column");
			if (columnList == null || columnList.getLength() == 0) {
				throw new ConfigFileException(
						"Brak definicji jakiejkolwiek kolumny (Column w sekcji Columns) w pliku konfiguracyjnym modulu PO.");
			}
			// forResults collects the ids of plain columns, expressionColumns maps each expression
			// column id to its expression, and columns holds a definition for every accepted
			// column; JSONColumns mirrors columns for the client.
			forResults = new ArrayList<String>();
			expressionColumns = new HashMap<String, String>();
			// definicje kolumn DataGrida, zwracane w postaci JSON'a
			columns = new ArrayList<Map<String, String>>();
			JSONColumns = new JSONArray();
			JSONExpressionCols = new JSONArray();
			
			for (int i = 0; i < columnList.getLength(); i++) {
				Node oneColumn = columnList.item(i);
				if (oneColumn.getNodeType() == Node.ELEMENT_NODE) {
					Element columnElem = (Element) oneColumn;
					// Id Kolumny
					NodeList idList = columnElem
							.getElementsByTagName("Id");
					// A Column without non-blank Id text is skipped without an error, so a file
					// with only such columns fails later at the check for plain columns.
					if (idList == null || idList.getLength() == 0) {
						// TODO: czy powinienem blad zwracac = nie wiem na razie
						continue;
					}
					Node oneId = idList.item(0);
					if (oneId.getNodeType() != Node.ELEMENT_NODE) {
						continue;
					}
					String colId = "";
					String colName = "";
					String colType = "";
					String colFormat = "";
					String colFilter = "";
					String colHidden = "";
					String colExpression = "";
					
					Element idElem = (Element) oneId;
					NodeList idValue = idElem.getChildNodes();
					if (idValue == null || idValue.getLength() == 0) {
						continue;
					}
					colId = idValue.item(0).getNodeValue();
					// sprawdzenie czy wartosc nie byla pusta
					if (StringUtils.isBlank(colId)) {
						continue;
					}
					// tworzenie kolumny
					JSONObject JSONColDef = new JSONObject();
					
					// Name
					NodeList nameList = columnElem
							.getElementsByTagName("Name");
					// Name is optional; when it is missing or blank, the column id is used as the
					// header.
					if (nameList == null || nameList.getLength() == 0) {
						// TODO: czy powinienem blad zwracac = nie wiem na razie
					} else {
						Node oneName = nameList.item(0);
						if (oneName.getNodeType() == Node.ELEMENT_NODE) {
							Element nameElem = (Element) oneName;
							NodeList nameValue = nameElem
									.getChildNodes();
							if (nameValue != null && nameValue.getLength() > 0) {
								colName = nameValue.item(0).getNodeValue();
							}
						}
					}
					// sprawdzenie czy wartosc nie byla pusta
					if (StringUtils.isBlank(colName)) {
						// wpisuje jako name = id kolumny
						colName = colId;
					}
					
					// Type
					NodeList typeList = columnElem
							.getElementsByTagName("Type");
					// Type text defaults to "string". Format comes from the Type element's format
					// attribute and stays "" when the attribute or the Type element is absent.
					if (typeList == null || typeList.getLength() == 0) {
						// TODO: czy powinienem blad zwracac = nie wiem na razie
					} else {
						Node oneType = typeList.item(0);
						if (oneType.getNodeType() == Node.ELEMENT_NODE) {
							Element typeElem = (Element) oneType;
							NodeList typeValue = typeElem
									.getChildNodes();
							if (typeValue != null && typeValue.getLength() > 0) {
								colType = typeValue.item(0).getNodeValue();
							}
							// Format
							colFormat = typeElem.getAttribute("format");
						}
					}
					// sprawdzenie czy wartosc nie byla pusta
					if (StringUtils.isBlank(colType)) {
						// wpisuje jako string
						colType = "string";
					}
					// sprawdzenie czy format nie byl pusty
					if (colFormat == null) {
						colFormat = "";
					}
					// Filter
					NodeList filterList = columnElem
							.getElementsByTagName("Filter");
					// Wypelnienie Bottom Filter
					String colShowBottomFilter = "true";
					// showBottomFilter is read only when a Filter element exists, and anything
					// other than true or false, in any case, becomes "true". The Filter text
					// follows a similar rule with default "false", so "yes" becomes "false".
					if (filterList == null || filterList.getLength() == 0) {
						// TODO: czy powinienem blad zwracac = nie wiem na razie
					} else {
						Node oneFilter = filterList.item(0);
						if (oneFilter.getNodeType() == Node.ELEMENT_NODE) {
							Element filterElem = (Element) oneFilter;
							NodeList filterValue = filterElem
									.getChildNodes();
							if (filterValue != null && filterValue.getLength() > 0) {
								colFilter = filterValue.item(0).getNodeValue();
							}
							colShowBottomFilter = filterElem.getAttribute("showBottomFilter");
							if (StringUtils.isBlank(colShowBottomFilter) || 
									(colShowBottomFilter.equalsIgnoreCase("true") == false && 
									colShowBottomFilter.equalsIgnoreCase("false") == false)) {
								colShowBottomFilter = "true";
							}
						}
					}
					// sprawdzenie czy wartosc nie byla pusta
					if (StringUtils.isBlank(colFilter) || (colFilter.equalsIgnoreCase("true") == false &&
																colFilter.equalsIgnoreCase("false") == false)) {
						// wpisuje jako domyslnie false - bez filtrowania
						colFilter = "false";
					}
					// Hidden
					NodeList hiddenList = columnElem
							.getElementsByTagName("Hidden");
					// Hidden is not checked against true or false: any non-blank text is only
					// lowercased and passed on, and blank becomes "false".
					if (hiddenList == null || hiddenList.getLength() == 0) {
						// TODO: czy powinienem blad zwracac = nie wiem na razie
					} else {
						Node oneHidden = hiddenList.item(0);
						if (oneHidden.getNodeType() == Node.ELEMENT_NODE) {
							Element hiddenElem = (Element) oneHidden;
							NodeList hiddenValue = hiddenElem
									.getChildNodes();
							if (hiddenValue != null && hiddenValue.getLength() > 0) {
								colHidden = hiddenValue.item(0).getNodeValue();
							}
						}
					}
					// sprawdzenie czy wartosc nie byla pusta
					if (StringUtils.isBlank(colHidden)) {
						// wpisuje jako domyslnie false - nie jest ukryte
						colHidden = "false";
					}
					// Expression
					NodeList expressionList = columnElem
							.getElementsByTagName("Expression");
					// Expression is optional; a null or blank expression makes this a plain
					// column.
					if (expressionList == null || expressionList.getLength() == 0) {
						// nie musi byc - jezeli nie ma to nie jest wyrazeniem
					} else {
						Node oneExpression = expressionList.item(0);
						if (oneExpression.getNodeType() == Node.ELEMENT_NODE) {
							Element expressionElem = (Element) oneExpression;
							NodeList expressionValue = expressionElem
									.getChildNodes();
							if (expressionValue != null && expressionValue.getLength() > 0) {
								colExpression = expressionValue.item(0).getNodeValue();
							}
						}
					}
					//sprawdzenie czy wartosc nie byla pusta
					if (colExpression == null) {
						colExpression = "";
					}
					// Expression columns are kept out of forResults but still appear in columns
					// and in the JSON column definitions, and their ids are also listed under
					// expressionColumns.
					if (StringUtils.isBlank(colExpression)) {
						//jest to zwykla kolumna
						forResults.add(colId);
					} else {
						//jest to wyrazenie - trzeba je jakos wplesc do samego zapytania
						expressionColumns.put(colId, colExpression);
						//dodaj do listy kolumn, które zawieraja wyrazenia
						JSONObject JSONExpressionCol = new JSONObject();
						JSONExpressionCol.put("id", colId);
						JSONExpressionCols.put(JSONExpressionCol);
					}					
					//Zapisz definicje wszystkich kolumn
					Map<String, String> oneColumnDef = new HashMap<String, String>();
					// The map and the JSON object get the same eight keys, with type, filter,
					// showBottomFilter and hidden lowercased, so a type of "Date" is sent as
					// "date".
					oneColumnDef.put("id", colId);
					oneColumnDef.put("dataIndex", colId);
					oneColumnDef.put("header", colName);
					oneColumnDef.put("type", colType.toLowerCase());
					oneColumnDef.put("format", colFormat);
					oneColumnDef.put("filter", colFilter.toLowerCase());
					oneColumnDef.put("showBottomFilter", colShowBottomFilter.toLowerCase());
					oneColumnDef.put("hidden", colHidden.toLowerCase());
					columns.add(oneColumnDef);					
					
					// Juz na JSON'ie
					JSONColDef.put("id", colId);
					JSONColDef.put("dataIndex", colId);
					JSONColDef.put("header", colName);
					JSONColDef.put("type", colType.toLowerCase());
					JSONColDef.put("format", colFormat);
					JSONColDef.put("filter", colFilter.toLowerCase());
					JSONColDef.put("showBottomFilter", colShowBottomFilter.toLowerCase());
					JSONColDef.put("hidden", colHidden.toLowerCase());
					JSONColumns.put(JSONColDef);
				}
			}
			// At least one plain column is required: a file whose columns are all expressions, or
			// all skipped, is rejected here.
			if (forResults == null || forResults.size() == 0 || columns == null || columns.size() == 0) {
				throw new ConfigFileException(
						"Brak kolumn tabeli PO w pliku konfiguracyjnym modulu PO.");
			}			
			JSONConfiguration.put("columnDefinitions", JSONColumns);
			// dodaje jeszcze liste kolumn wyrazeniowych do JSON'a:
			JSONConfiguration.put("expressionColumns", JSONExpressionCols);
			
			// The Configuration receives the three column collections only after the check above
			// has passed.
			conf.setForResults(forResults);
			conf.setExpressionColumns(expressionColumns);
			conf.setColumns(columns);
			
			// SORTBY
			NodeList sortByList = columnsElem
					.getElementsByTagName("SortBy");
			// SortBy is looked up under the Columns element. By default there is no sort column
			// and the direction is ascending.
			String sortBy = "";
			String sortByDirection = "ASC";
			if (sortByList != null && sortByList.getLength() > 0) {
				// moze byc tylko jeden bo musi byc unikalna, ale mimo wszystko na
				// wszelki wypadek biore pierwszy
				Node oneSortBy = sortByList.item(0);
				if (oneSortBy.getNodeType() == Node.ELEMENT_NODE) {
					Element sortByElem = (Element) oneSortBy;
					NodeList sortByValue = sortByElem
							.getChildNodes();
					if (sortByValue != null && sortByValue.getLength() > 0) {
						Node childNode = sortByValue.item(0);
						sortBy = childNode.getNodeValue();
						// sprawdzenie czy kolumna sortowania nie byla pusta
						if (StringUtils.isNotBlank(sortBy)) {
							// The direction attribute is read only when a sort column is given; a
							// missing attribute comes back empty and is corrected below.
							sortByDirection = sortByElem.getAttribute("direction");
						}
					}
				}
			}
			if (sortBy == null) sortBy = "";
			// Anything other than asc or desc, in any case, becomes ASC; the value is uppercased
			// on output, so "desc" is sent as "DESC".
			if (StringUtils.isBlank(sortByDirection) || (sortByDirection.equalsIgnoreCase("asc") == false && 
					sortByDirection.equalsIgnoreCase("desc") == false)) 
			{
				sortByDirection = "ASC";
			}
			// dodaje na JSON'a
			JSONConfiguration.put("sortBy", sortBy);
			JSONConfiguration.put("sortByDirection", sortByDirection.toUpperCase());
			
			// Pobieram opcjonalne przyciski
			JSONButtons = new JSONArray();
			NodeList buttonsList = confFile.getElementsByTagName("Buttons");
			if (buttonsList != null && buttonsList.getLength() > 0) {
				Node oneButtons = buttonsList.item(0);
				if (oneButtons.getNodeType() == Node.ELEMENT_NODE) {					
					Element buttonsElem = (Element) oneButtons;
					NodeList buttonList = buttonsElem.getElementsByTagName("Button");
					if (buttonList != null && buttonList.getLength() > 0) {
						for (int i = 0; i < buttonList.getLength(); i++) {
							Node oneButton = buttonList.item(i);
							if (oneButton.getNodeType() == Node.ELEMENT_NODE) {
								Element buttonElem = (Element) oneButton;
								NodeList buttonValue = buttonElem.getChildNodes();
								// A Button is kept only if it has child nodes and non-blank Name
								// and Action text. Otherwise it is skipped without an error, and
								// the buttons that follow are still read.
								if (buttonValue == null || buttonValue.getLength() <= 0) {
									continue;
								} else {
									// pobieram Button
									String buttonName = "";
									String buttonAction = "";									
									// sprawdzam name
									NodeList buttonNameList = buttonElem.getElementsByTagName("Name");
									if (buttonNameList == null || buttonNameList.getLength() == 0) {
										continue;
									}
									Node oneButtonName = buttonNameList.item(0);
									if (oneButtonName.getNodeType() != Node.ELEMENT_NODE) {
										continue;
									}
									Element buttonNameElem = (Element) oneButtonName;
									NodeList buttonNameValue = buttonNameElem.getChildNodes();
									if (buttonNameValue == null || buttonNameValue.getLength() == 0) {
										continue;
									}
									buttonName = buttonNameValue.item(0).getNodeValue();
									// sprawdzenie czy wartosc nie byla pusta
									if (StringUtils.isBlank(buttonName)) {
										continue;
									}
									// sprawdzam action
									NodeList buttonActionList = buttonElem.getElementsByTagName("Action");
									if (buttonActionList == null || buttonActionList.getLength() == 0) {
										continue;
									}
									Node oneButtonAction = buttonActionList.item(0);
									if (oneButtonAction.getNodeType() != Node.ELEMENT_NODE) {
										continue;
									}
									Element buttonActionElem = (Element) oneButtonAction;
									NodeList buttonActionValue = buttonActionElem.getChildNodes();
									if (buttonActionValue == null || buttonActionValue.getLength() == 0) {
										continue;
									}
									buttonAction = buttonActionValue.item(0).getNodeValue();
									// sprawdzenie czy wartosc nie byla pusta
									if (StringUtils.isBlank(buttonAction)) {
										continue;
									}
									//Zapisuje obiekt JSON
									JSONObject JSONButtonDef = new JSONObject();
									JSONButtonDef.put("name", buttonName);
									JSONButtonDef.put("action", buttonAction);
									JSONButtons.put(JSONButtonDef);
								}
							}
						}
					}
				}
			}
			JSONConfiguration.put("optionalButtons", JSONButtons);
			
			// Created here so that, from this point on, initialChoice is at least an empty array
			// in the reply.
			JSONFormVariables = new JSONArray();
			JSONGridVariables = new JSONArray();
			JSONChoosen = new JSONArray();
			//SaveVariablesAction
			NodeList saveList = confFile.getElementsByTagName("Save");
			if (saveList != null && saveList.getLength() > 0) {
				Node oneSave = saveList.item(0);
				if (oneSave.getNodeType() == Node.ELEMENT_NODE) {
					Element saveElem = (Element) oneSave;
					NodeList saveVariablesActionList = saveElem.getElementsByTagName("SaveVariablesAction");
					if (saveVariablesActionList != null && saveVariablesActionList.getLength() > 0) {
						Node oneSaveVariablesAction = saveVariablesActionList.item(0);
						if (oneSaveVariablesAction.getNodeType() == Node.ELEMENT_NODE) {
							Element saveVariablesActionElem = (Element) oneSaveVariablesAction;
							//SaveVariablesAction - Active
							String isActive = saveVariablesActionElem.getAttribute("active");
							// The active attribute must be "true", in any case. Otherwise no
							// formVariables or gridVariables keys are sent and no save mapping is
							// set on conf.
							if(isActive != null && isActive.equalsIgnoreCase("true")){
								//Mapping na zmienne Workflow'a
								NodeList variablesList = saveVariablesActionElem.getElementsByTagName("Variable");
								if (variablesList != null && variablesList.getLength() > 0) {
									saveVariablesAction = new ArrayList<Map<String,String>>();
									//Dodaj ze zmiennych DT do formularza i do grida (potrzebne ciagi primaryKey i saveVariables)
									
									activityContextMap = SharkPOFunctions.getActivityContextMap(processId, activityId);
									String primaryKeyValues = "";
									String amountValues = "";
									String[] primaryKeyValuesTab = null;
									String[] amountValuesTab = null;
									// Every Variable is stored in saveVariablesAction, even when
									// all four attributes are empty.
									for (int i=0; i<variablesList.getLength(); i++){
										Map<String, String> oneVariableMap = new HashMap<String, String>();
										String from = "";
										String to = "";
										String type = "";
										String operation ="";
										Node oneVariable = variablesList.item(i);
										Element variableElem = (Element) oneVariable;
										//from
										from = variableElem.getAttribute("from");
										if(from == null){
											from = "";
										}
										
										//to
										to = variableElem.getAttribute("to");
										if(to == null){
											to = "";
										}

										//type
										type = variableElem.getAttribute("type");
										if(type == null){
											type = "";
										}
										
										//operation
										operation = variableElem.getAttribute("operation");
										if(operation == null){
											operation = "";
										}
										
										oneVariableMap.put("from", from);
										oneVariableMap.put("to", to);
										oneVariableMap.put("type", type);
										oneVariableMap.put("operation", operation);
										saveVariablesAction.add(oneVariableMap);
										
										//Wypelniam 2 JSONArray'e:
										//formVariables - jest to JSONArray z JSONObjectami, ktory zawiera id zmiennych
										//gridVariables - jest to JSONArray z JSONObjectami, ktory sklada sie z id zmiennych i id kolumny
										if(type.equalsIgnoreCase("FORM")){
											JSONObject JSONFormVariable = new JSONObject();
											JSONFormVariable.put("variableId", to);
											JSONFormVariables.put(JSONFormVariable);
										}else if(type.equalsIgnoreCase("DT")){
											JSONObject JSONGridVariable = new JSONObject();
											JSONGridVariable.put("variableId", to);
											JSONGridVariable.put("poColumnId", from);
											
											JSONGridVariables.put(JSONGridVariable);
											
											// The target variable of the po_amount source holds
											// the amounts, and the variable whose source matches
											// the primary key name (ignoring case) holds the key
											// values. A later match overwrites an earlier one. A
											// missing entry gives null, and a non-String entry
											// raises ClassCastException, which ends in the generic
											// error reply.
											if(from.equalsIgnoreCase("po_amount")){
												amountValues = (String)activityContextMap.get(to);
											}else if(from.equalsIgnoreCase(primaryKey)){
												primaryKeyValues = (String)activityContextMap.get(to);
											}
										}
									}
									// The two semicolon lists are paired by position: amounts
									// "3;5" and keys "A1;B2" give [{po_amount:"3", key:"A1"},
									// {po_amount:"5", key:"B2"}], where "key" stands for the
									// configured primary key name.
									if(StringUtils.isNotBlank(amountValues) && StringUtils.isNotBlank(primaryKeyValues)){
										primaryKeyValuesTab = primaryKeyValues.split(";");
										amountValuesTab = amountValues.split(";");
										// If the two lists differ in length, nothing is paired and
										// initialChoice stays an empty array.
										if(primaryKeyValuesTab.length == amountValuesTab.length){
											for(int i=0; i<amountValuesTab.length; i++){
												JSONObject JSONOneChoosen = new JSONObject();
												JSONOneChoosen.put("po_amount", amountValuesTab[i]);
												JSONOneChoosen.put(primaryKey, primaryKeyValuesTab[i]);
												JSONChoosen.put(JSONOneChoosen);
											}
										}
									}
									
									
									JSONConfiguration.put("formVariables", JSONFormVariables);
									JSONConfiguration.put("gridVariables", JSONGridVariables);
									
									conf.setSaveVariablesAction(saveVariablesAction);
								}
							}
						}
					}
				}
			}
			// The path is sent back on every request that gets this far.
			JSONConfiguration.put("confFilePath", confFilePath);
			// zapisuje konfiguracje w ConfigurationHolder
			ConfigurationHolder.getInstance().set(confFilePath, conf);
			bSuccess = true;
			answerMessage = "Poprawnie pobrano konfigurację modułu PO.";			
		} catch (ConfigFileException e) {
			bSuccess = false;
			answerMessage = e.getMessage();
			log.warn(answerMessage);
		} catch (Exception e) {
			bSuccess = false;
			answerMessage = "Błąd podczas konfigurowania modułu PO.";
			log.error(e.getMessage(), e);
		} finally{
			try {				
				// Guards against a null object so that the status fields can always be added.
				if(JSONConfiguration == null){
					JSONConfiguration = new JSONObject();
				}
				JSONConfiguration.put("createConf", bSuccess);
				JSONConfiguration.put("answerMessage", answerMessage);
				// In org.json, putting a null value leaves the key out, so initialChoice is
				// missing when the failure happened before the Save section's arrays were created.
				JSONConfiguration.put("initialChoice", JSONChoosen);
				// Content type and charset are set before getWriter, so that the writer encodes
				// the JSON as UTF-8.
				response.setContentType("application/json; charset=UTF-8");
				printWriter = response.getWriter();
				printWriter.print(JSONConfiguration);
				
			} catch (Exception e) {
				// A failure while writing the reply is only logged; nothing else is sent.
				log.error(e.getMessage(), e);
			}
			
			// Runs outside the inner try, so the writer is closed even when printing failed after
			// it was obtained.
			if(printWriter != null){
				printWriter.close();
			}
		}
	}
}
