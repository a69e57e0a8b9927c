/*
 * Builds native SQL for an advanced search over workflow processes, their activities and the
 * variables of one process type, then turns each result row into an AdvanceSearchResult with
 * display values and action links. search walks a positional array of search fields and grows a
 * SELECT list, a FROM list and two WHERE fragments in step, while recording each output alias and
 * its Hibernate type in a scalars map. It first assembles a count query and adds it to the
 * caller's vQuery. Unless only the count or only the query text is wanted, it then builds a paged
 * data query, runs it through SimpleQuery and formats each row. Subflows of the chosen process
 * type are joined in by UNION, with the parent definition id swapped for the subflow's. The
 * private helpers build assignment-table user filters, split comma-separated user lists and attach
 * delegation details to the task-user column.
 */
package com.talrarex.database;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.talrarex.database.authorization.Right;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.hibernate.query.SimpleQuery;
import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.AdvanceVariableListComp;
import com.talrarex.util.Authorization;
import com.talrarex.util.Notifications;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.form.component.field.VariableToViewField;
import com.valdador.pwfl.form.component.field.builder.VariableToViewFieldBuilderImpl;
import com.valdador.pwfl.form.util.FormUtils;
import com.valdador.pwfl.form.util.object.ActivityInfo;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.util.ShaKey;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.DelegatedActivity;
import com.valdador.pwfl.xpdl.packages.PackageDetails;
import com.valdador.pwfl.xpdl.packages.ProcessDetails;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.xpdl.elements.Activities;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataFields;
import org.enhydra.shark.xpdl.elements.DataType;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.Implementation;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Holds no per-call state: every method is static, and the fields below are shared collaborators
 * set up once when the class is initialised.
 */
public class AdvanceProcessSearcher {

	private static final Logger log = LoggerFactory.getLogger(AdvanceProcessSearcher.class);
	/**
	 * Builds the display text for numeric and amount variables from a process data field and an
	 * ActivityInfo context.
	 */
	private static VariableToViewFieldBuilderImpl variableViewBuilder = SpringContext.getBean(VariableToViewFieldBuilderImpl.class);
	/**
	 * Produces the key parameter placed in history and detail links, computed from an activity id
	 * or a process id.
	 */
	private static ShaKey processKey = SpringContext.getBean(ShaKey.class);
	/**
	 * Used only to find the name of the per-type table that holds the variables of the process
	 * type chosen at index 17.
	 */
	private static DBManagement dbManagement = new DBManagement();

	/**
	 * Returns null in several cases: when onlyCount is set, when onlyQuery is set, when the
	 * only-tasks-to-do filter clashes with a task-state filter that does not start with "open",
	 * and when any exception occurs. limit and offset page the data query. iSortOrderType 2 gives
	 * ASC, 1 gives DESC, and 0 adds no primary sort. sSortColumnName is honoured only if it is an
	 * alias registered in scalars. The count query is added to vQuery first. With onlyQuery set,
	 * the data query is added after it.
	 */
	public static ArrayList<AdvanceSearchResult> search(AdvanceVariableForm []searchVariable,
			String sUserName,
			int limit,
			int offset,
			int iSortOrderType,
			String sSortColumnName,
			Vector vQuery,
			boolean checkRights,
			boolean isExport,
			HttpServletRequest request,
			boolean onlyCount,
			boolean onlyQuery,
			boolean bSortResults){
		log.trace("********************* AdavanceProcessSearch *********************");
		// The Shark transaction is committed only after every row is formatted and rolled back if
		// anything throws. It is released in the finally block, and it is also used for the
		// full-name lookups of USERNAME variables.
		UserTransaction ut = null;
		try{
            ut = Shark.getInstance().createUserTransaction();
			I18N oMessage = new I18N(LocaleContextHolder.getLocale());
			// The start time is kept only for the elapsed-time debug log written before the method
			// returns its results.
			Date dtStart = new Date();

			// Maps each column alias to the Hibernate type SimpleQuery reads it with. It also
			// serves as the allow-list for sorting, because ORDER BY only accepts names found
			// here. Any alias added to selectStatement must also be put here.
			Map<String, Type> scalars = new HashMap<String, Type>();
			// Names of the process variables (indices above 18) that are selected. A subflow is
			// unioned in only if it declares every one of them.
			List<String> usedProcessVariables = new ArrayList<String>();

			// procid and procDefId head every SELECT list. The result loop reads both from each
			// row to find the package and to build links.
			String selectStatement = " processes.id as procid, processdefinitions.processdefinitionid as procDefId ";

			scalars.put("procid", StandardBasicTypes.STRING);
			scalars.put("procDefId", StandardBasicTypes.STRING);

            // Database-specific table hint. It is appended after every table name added to
            // fromStatement below.
            String nolock = NativeDatabase.getImplementation().getNolock();
            
			String fromStatement = " processes " + nolock + " ,processdefinitions " + nolock;

            // The object-id column used by the Shark tables in every join condition built here.
            final String sharkColumnName = NativeDatabase.getSharkObjectIdColumnName();
			// whereStatment holds join conditions and is non-empty from the start. whereStatment2
			// holds the user's filter conditions. The third string is a copy of the filters used
			// by the UNION branch that also joins assignmentstable. It is only filled once a
			// task-user filter is present.
			String whereStatment = " processes.processdefinition =  processdefinitions.".concat(sharkColumnName).concat(" ");
			String whereStatment2 = "";
            String whereStatment2WithAssignmentstableFilter = "";

			String sQuery = "";
			String sProcessDefId = "";
			// Both are set only at index 17. Process-variable columns (indices above 18) read
			// their table name from sIdxProcessTable, and the subflow unions replace the
			// sProcessDefId text.
			String sIdxProcessTable = "";

			// These guards make sure each join and each helper column is added only once, however
			// many fields need it.
			boolean bProcessTableUse = false;
			boolean bTaskTableUse = false;
			boolean localeSet = false;

			// Prevents the same alias from being selected twice when a finish column and a
			// deadline column both ask for the finish time.
			boolean taskFinishIncluded = false;
			boolean processFinishIncluded = false;
			boolean deadlineIncluded = false;
			boolean deadlineTaskStateIncluded = false;
			
			// Language code used to pick the row of pm_process_translation that matches the
			// current locale.
			String locale = LocaleContextHolder.getLocale().getLanguage();

			// Collects the submitted forms up to the first null. It is sorted later and drives
			// both the ORDER BY list and the order of variables in each result.
			ArrayList alVariableList = new ArrayList();
			HashMap<String, String> hmProcessVariables = new HashMap<String, String>();
			HashMap<String, String> hmTaskVariables = new HashMap<String, String>();
			// Type information gathered while building the query and read when formatting values.
			// hmSubTypeVariables holds SUBTYPE attributes, hmExTypeVariables holds EXTYPE
			// attributes, and hmTypeVariables holds the basic type, or "date" for the built-in
			// date columns.
			HashMap<String, String> hmSubTypeVariables = new HashMap<String, String>();
			HashMap<String, String> hmExTypeVariables = new HashMap<String, String>();
			HashMap<String, String> hmTypeVariables = new HashMap<String, String>();

			// Definition ids of the subflows called by the process type chosen at index 17, in the
			// order they are found.
			Vector<String> vSubProcesses = new Vector<String>();

			// Translates process-level search field names into SQL column expressions. Any other
			// name reaching requireColumn is rejected.
			hmProcessVariables.put("processType","processdefinitions.processdefinitionid");
			hmProcessVariables.put("procName","pm_process_translation.name");
			hmProcessVariables.put("procDescr","processes.description");
			hmProcessVariables.put("procInitiator","processes.resourcerequesterid");
			hmProcessVariables.put("procStateSelect","processstates.name");
			hmProcessVariables.put("procStart","processes.created");
			hmProcessVariables.put("procFinish","processes.laststatetime");

			// Same mapping for task-level fields. Here taskUser is selected through a
			// database-specific expression rather than through this map.
			hmTaskVariables.put("taskName","activities.name");
			hmTaskVariables.put("taskStateSelect","activitystates.name");
			hmTaskVariables.put("taskUser","activities.resourceid");
			hmTaskVariables.put("taskStart","activities.activated");
			hmTaskVariables.put("taskFinish","activities.laststatetime");


			Map<String, Right> userRights = null;
			List<Map<String, Right>> userGroupRights = new ArrayList<Map<String, Right>>();

			Connection connection = null;
			// The connection is used only to load the user's and the groups' rights, and it is
			// closed before any search SQL runs.
			try {
				connection = DBUtils.connectToDB();
				userRights = Authorization.getResourceRights(connection, sUserName, false);
				List<String> groups = Authorization.GetGroups(connection, sUserName);
				for (String group : groups) {
					userGroupRights.add(Authorization.getResourceRights(connection, group, true));
				}
			} finally {
				DBUtils.closeConnection(connection);
			}

			// checkRight returning 0 for "System" marks an admin, which enables the cancel and
			// suspend task links. Elsewhere, view rights accept any result above -1, while delete
			// links require exactly 0.
			boolean bAdmin = Authorization.checkRight("System", userRights, userGroupRights) == 0;

			// From here on, fields are addressed by fixed position. Index 4 is the process state,
			// 10 the task state, 11 the task user, 15 only-tasks-to-do, 16 only-logged-user, 17
			// the process type and 18 the deadline exception.
			searchVariable = AdvanceSearchVariableTable.withoutExtras(searchVariable);
            
			// With only-tasks-to-do on and no task state given, the state filter is forced to
			// "open%". A given state that does not start with "open" can never match open tasks,
			// so the search returns null before any query is built.
			String onlyTasksToDo = searchVariable[15].getValue();
            if (isFieldActive(onlyTasksToDo)) {
            	String activitiesStateSelect = searchVariable[10].getValue();
                if (StringUtils.isBlank(activitiesStateSelect)) {
                	setFilterToOpenTasks(searchVariable);
                }
                else if (emptyCommonPart(activitiesStateSelect)) {
                	return null;
                }
            }
            
			// Forces the task-user filter to the current user. This also makes userIsFiltered
			// true, which adds the assignmentstable UNION branch.
			String onlyLoggedUser = searchVariable[16].getValue();
			if (isFieldActive(onlyLoggedUser)) {
				searchVariable[11].setValue(sUserName);
			}
			
			// Index ranges decide the handling: 0–8 process fields, 9–14 task fields, 15 and 16
			// flags only, 17 process type, 18 deadline exception, and anything above 18 a variable
			// of the chosen process type.
			for(int i=0;i<searchVariable.length;i++){

				// Entries after the first null slot are ignored entirely, both for the query and
				// for the result columns.
				if(searchVariable[i] == null){
					break;
				}else{
					alVariableList.add(searchVariable[i]);
				}
				String sName = searchVariable[i].getName();
				String sValue = searchVariable[i].getValue();
				String sValue2 = searchVariable[i].getValue2();
				String sActive = searchVariable[i].getActive();
				String sSort = searchVariable[i].getSortType();
				String sUpperCase = searchVariable[i].getUpperCase();
				boolean bUpperCase = false;
				// The upper-case flag is passed to the filter builders. It counts only when its
				// text is "on", ignoring case.
				if(Tools.isNullOrEmpty(sUpperCase) != true){
					if(sUpperCase.compareToIgnoreCase("on") == 0){
						bUpperCase = true;
					}
				}
				// A field takes part when it is active or carries a value or a second value. An
				// inactive field with a value therefore still adds both its column and its filter.
				if(isFieldActive(sActive)
						|| sValue != null && sValue.compareToIgnoreCase("") != 0
						|| sValue2 != null && sValue2.compareToIgnoreCase("") != 0) 
				{
					// Indices 5, 15 and 16 add no SELECT column, so they get no separator. Every
					// other field gets " , " unless the list already ends with a comma.
					if(i == 5 || i == 15 || i == 16){
					}else{
						if(selectStatement.compareToIgnoreCase("") != 0){
							String sTemp = selectStatement.trim();
							if(!sTemp.endsWith(",")){
								selectStatement += " , ";
							}
						}
					}
					// The first process-level field joins processstates and selects its name as
					// procTempState. The procFinish formatting and the process links read that
					// alias.
					if(i <= 8){
						if(bProcessTableUse == false){
							if(!selectStatement.contains("procTempState")) {
								selectStatement += " processstates.name as procTempState, ";
								scalars.put("procTempState", StandardBasicTypes.STRING);
							}
							fromStatement += ", processstates " + nolock;
							whereStatment += " and processes.state = processstates.".concat(sharkColumnName).concat(" ");
							bProcessTableUse = true;
						}
						// Index 5 contributes only the processstates join above, with no column
						// and no filter.
						if(i == 5){
						}else{
							// Start and finish times are read as LONG milliseconds and formatted
							// later. Default placeholders in either bound are resolved with the
							// user name before the range filter is built.
							if(sName.compareToIgnoreCase("procStart") == 0 ||
									sName.compareToIgnoreCase("procFinish") == 0){
								hmTypeVariables.put(sName,"date");
								selectStatement += hmProcessVariables.get(sName) + " as " + sName;
								scalars.put(sName, StandardBasicTypes.LONG);
								sValue = Tools.SetValuesForDefaults(sValue, sUserName);
								sValue2 = Tools.SetValuesForDefaults(sValue2, sUserName);
								whereStatment2 = Tools.CreatWhere2ValuesStatement(
										whereStatment2, hmProcessVariables.get(sName), sValue, sValue2);
								if(sName.compareToIgnoreCase("procFinish") == 0){
									processFinishIncluded = true;
								}
							}else if(sName.compareToIgnoreCase("processDeadline") == 0){
								selectStatement += " processes.state as deadlineprocstate, ";
								scalars.put("deadlineprocstate", StandardBasicTypes.LONG);
								// procFinish is selected so the display code can use it as the
								// reference time for finished processes. It is skipped only when
								// procFinish was already handled earlier in the loop.
								if(!processFinishIncluded) {
									selectStatement += hmProcessVariables.get("procFinish") +  " as procFinish, ";
									scalars.put("procFinish", StandardBasicTypes.LONG);
								}
								String sStateValue = searchVariable[4].getValue();
								if(sStateValue != null && sStateValue.startsWith("open")) {
									selectStatement += " " + NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart() + "-processes.limittime as " + sName;
									scalars.put(sName, StandardBasicTypes.LONG);
									whereStatment2 = Tools.CreatWhere2DeadlineValuesStatement(
											whereStatment2, NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart() + "-processes.limittime", sValue, sValue2);
								} else {
									if(sStateValue != null && sStateValue.startsWith("closed")) {
										selectStatement += " processes.laststatetime-processes.limittime  as " + sName;
										scalars.put(sName, StandardBasicTypes.LONG);
										whereStatment2 = Tools.CreatWhere2DeadlineValuesStatement(
												whereStatment2, "processes.laststatetime-processes.limittime", sValue, sValue2);
									} else {
										selectStatement += " " + NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart() + "-processes.limittime as " + sName + " ";
										scalars.put(sName, StandardBasicTypes.LONG);
										selectStatement += ", processes.laststatetime-processes.limittime  as " + sName + "_close";
										scalars.put(sName+"_close", StandardBasicTypes.LONG);
										// With no state filter, each bound is checked per row.
										// States below 1000006 use the now-based difference and
										// the others use laststatetime. requireNumber throws for
										// non-numeric bounds, which ends the search with a null
										// result.
										if(sValue != null && sValue.compareToIgnoreCase("") != 0) {
											whereStatment2 += " and ";
											whereStatment2 += " (( " + NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart() + "-processes.limittime > " + requireNumber(sValue) + "  AND  processes.state < 1000006 ) OR ";
											whereStatment2 += " ( processes.laststatetime-processes.limittime > " + requireNumber(sValue) + "  AND  processes.state >= 1000006 ))";
										}
										if(sValue2 != null && sValue2.compareToIgnoreCase("") != 0) {
											whereStatment2 += " and ";
											whereStatment2 += " (( " + NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart() + "-processes.limittime < " + requireNumber(sValue2) + "  AND  processes.state < 1000006 ) OR ";
											whereStatment2 += " ( processes.laststatetime-processes.limittime < " + requireNumber(sValue2) + "  AND  processes.state >= 1000006 ))";
										}
									}
								}
							}else if(sName.equalsIgnoreCase("procName") || sName.equalsIgnoreCase("procDescr")){
								selectStatement += hmProcessVariables.get(sName) + " as " + sName;
								scalars.put(sName, StandardBasicTypes.STRING);
								if(localeSet == false) {
									fromStatement += ", pm_process_translation " + nolock;
									whereStatment2 += " and pm_process_translation.processid=processes.id";
									whereStatment2 += " and pm_process_translation.language='" + locale + "' ";
									localeSet = true;
								}
								if(sValue != null && sValue.compareToIgnoreCase("") != 0){
									whereStatment2 = Tools.CreatWhereStatement(
										whereStatment2, hmProcessVariables.get(sName),  sValue, bUpperCase);
								}
							}else{
								// Every other process field must be a key of hmProcessVariables,
								// or requireColumn throws. The initiator value may contain a
								// default placeholder, which is resolved to the user name first.
								if(sName.equalsIgnoreCase("procInitiator")){
									sValue = Tools.SetValuesForDefaults(sValue, sUserName);
								}
								selectStatement += requireColumn(hmProcessVariables, sName) + " as " + sName;
								scalars.put(sName, StandardBasicTypes.STRING);
								if(sValue != null && sValue.compareToIgnoreCase("") != 0){
									whereStatment2 = Tools.CreatWhereStatement(
										whereStatment2, hmProcessVariables.get(sName),  sValue, bUpperCase);
								}
							}
						}
					}else if(i < 15){
						if(bTaskTableUse == false) {
							selectStatement += " activities.id as activityid, activities.activitydefinitionid as activitydefinitionid, activities.state as taskState , ";
							scalars.put("activityid", StandardBasicTypes.STRING);
							scalars.put("activitydefinitionid", StandardBasicTypes.STRING);
							scalars.put("taskState", StandardBasicTypes.LONG);
							selectStatement += NativeDatabase.getImplementation().addSelectStatementForAdvancedSearchTempContractor();
							scalars.put("taskTempUser", StandardBasicTypes.STRING);
							fromStatement += " ,activities " + nolock + ",activitystates " + nolock;
							if(whereStatment.compareToIgnoreCase("") != 0){
								whereStatment += " and ";
							}
							whereStatment += " activitystates.".concat(sharkColumnName).concat(" = activities.state and processes.id = activities.processid ");
							bTaskTableUse = true;
						}
						if(sName.compareToIgnoreCase("taskStart") == 0 ||
								sName.compareToIgnoreCase("taskFinish") == 0){
							hmTypeVariables.put(sName,"date");
							selectStatement += hmTaskVariables.get(sName) + " as " + sName;
							scalars.put(sName, StandardBasicTypes.LONG);
							sValue = Tools.SetValuesForDefaults(sValue, sUserName);
							sValue2 = Tools.SetValuesForDefaults(sValue2, sUserName);
							whereStatment2 = Tools.CreatWhere2ValuesStatement(
									whereStatment2, hmTaskVariables.get(sName), sValue, sValue2);
							if(sName.compareToIgnoreCase("taskFinish") == 0){
								taskFinishIncluded = true;
							}
						} else if(sName.equalsIgnoreCase("taskDeadline")){
							if(!deadlineTaskStateIncluded) {
								selectStatement += " activities.state as deadlinetaskstate, ";
								scalars.put("deadlinetaskstate", StandardBasicTypes.LONG);
								deadlineTaskStateIncluded = true;
							}
							if(!taskFinishIncluded) {
								selectStatement += hmTaskVariables.get("taskFinish") +  " as taskFinish, ";
								scalars.put("taskFinish", StandardBasicTypes.LONG);
								taskFinishIncluded = true;
							}
							if(!deadlineIncluded) {
								fromStatement += " , deadlines " + nolock;
								whereStatment += " and deadlines.activity = activities.".concat(sharkColumnName).concat(" ");
								deadlineIncluded = true;
							}
							String timeQuery = "";
							String sStateValue = searchVariable[10].getValue();
							if(sStateValue != null && sStateValue.startsWith("open")) {
								selectStatement += " " + NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart() + "-deadlines.timelimit as " + sName;
								scalars.put(sName, StandardBasicTypes.LONG);
								timeQuery = NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart() + "-deadlines.timelimit";
							} else {
								if(sStateValue != null && sStateValue.startsWith("closed")) {
									selectStatement += " activities.laststatetime-deadlines.timelimit  as " + sName;
									scalars.put(sName, StandardBasicTypes.LONG);
									timeQuery = "activities.laststatetime-deadlines.timelimit";
								} else {
									selectStatement += " " + NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart() + "-deadlines.timelimit as " + sName + " ";
									scalars.put(sName, StandardBasicTypes.LONG);
									selectStatement += ", activities.laststatetime-deadlines.timelimit  as " + sName + "_close";
									scalars.put(sName+"_close", StandardBasicTypes.LONG);
									timeQuery = NativeDatabase.getImplementation().getCurrentTimestampInMillisecondsQueryPart() + "-deadlines.timelimit";
								}
							}
							// Unlike the process deadline, the range filter always uses a single
							// expression. When no state filter is given, that is the now-based
							// one.
							whereStatment2 = Tools.CreatWhere2DeadlineValuesStatement(
									whereStatment2, timeQuery, sValue, sValue2);
						} else {
							// The task user comes from a database-specific contractor expression.
							// Its value may be a comma-separated list, which getUsersFromRaw
							// splits later.
							if(sName.equalsIgnoreCase("taskUser")) {
								sValue = Tools.SetValuesForDefaults(sValue, sUserName);
								selectStatement += NativeDatabase.getImplementation().addSelectStatementForAdvancedSearchContractor();
							} else {
								selectStatement += requireColumn(hmTaskVariables, sName) + " as " + sName;
							}
							scalars.put(sName, StandardBasicTypes.STRING);
							// The exact value "open%", as set by setFilterToOpenTasks, becomes a
							// numeric state test instead of a text match.
							if ("taskStateSelect".equals(sName) && "open%".equals(sValue)) {
								whereStatment2 += " and activities.state <= 1000005 ";
							} else if(sValue != null && sValue.compareToIgnoreCase("") != 0){
								// For the task user, a snapshot of the filters so far is taken
								// before the user condition is added. A condition matching
								// activities.resourceid or assignmentstable.resourceid is appended
								// to the snapshot, and later filters are added to both strings.
								if(i == 11 && userIsFiltered(searchVariable)) {
									whereStatment2WithAssignmentstableFilter = whereStatment2 + getWhereWithAssigmentsTable(sValue, bUpperCase);
								}
								whereStatment2 = Tools.CreatWhereStatement(
										whereStatment2, hmTaskVariables.get(sName),  sValue, bUpperCase);
							}
						}
					}else if(i == 17){
						if (bProcessTableUse == false) {
							fromStatement += ", processstates " + nolock;
							if (whereStatment.compareToIgnoreCase("") != 0) {
								whereStatment += " and ";
							}
							whereStatment += " processes.state = processstates."
									.concat(sharkColumnName).concat(" ");
							bProcessTableUse = true;
						}
						sIdxProcessTable = dbManagement.GetProcessTypesTable(sValue);
						sProcessDefId = sValue;
						fromStatement += " , " + sIdxProcessTable + " " + nolock;
						if (!selectStatement.contains("procTempState")) {
							selectStatement += " processstates.name as procTempState, ";
							scalars.put("procTempState", StandardBasicTypes.STRING);
						}
						// This field adds no column of its own, so the trailing commas left by the
						// separator step are removed. The next field adds its own separator.
						while (selectStatement.trim().endsWith(",")) {
							selectStatement = selectStatement.substring(0,selectStatement.length() - 1);
						}
						whereStatment += " and " + sIdxProcessTable
								+ ".processId = processes.id ";
						whereStatment2 = Tools.CreatWhereStatement(
								whereStatment2, "processdefinitions.processdefinitionid", sValue, bUpperCase);
						if(userIsFiltered(searchVariable)) {
							whereStatment2WithAssignmentstableFilter = Tools.CreatWhereStatement(
								whereStatment2WithAssignmentstableFilter, "processdefinitions.processdefinitionid", sValue, bUpperCase);
						}
						// The chosen process definition is scanned for subflow activities, and the
						// called process ids are kept for the UNION steps below.
						WorkflowProcess wp1 = SharkFunctions.getWorkflowProcessByDefId(sProcessDefId);
						Activities activities = wp1.getActivities();
						for (int p = 0; p < activities.size(); p++) {
							Activity act = (Activity)activities.get(p);
							int iType = act.getActivityType();
							String sId = act.getId();
							// activity type 3 is a subflow
							if(iType == 3){
								Implementation implementtion = act.getActivityTypes().getImplementation();
								String subflowId = implementtion.getImplementationTypes().getSubFlow().getId();
								log.debug("id = "+sId+" is a subflow with process id = "+subflowId);
								vSubProcesses.add(subflowId);
							}
						}
					}else if(i == 18){
                            if(!bTaskTableUse) {
                                selectStatement += " activities.id as activityid, activities.activitydefinitionid as activitydefinitionid, activities.state as taskState , ";
                                scalars.put("activityid", StandardBasicTypes.STRING);
                                scalars.put("activitydefinitionid", StandardBasicTypes.STRING);
                                scalars.put("taskState", StandardBasicTypes.LONG);
                                selectStatement += NativeDatabase.getImplementation().addSelectStatementForAdvancedSearchTempContractor();
                                scalars.put("taskTempUser", StandardBasicTypes.STRING);
                                fromStatement += " ,activities " + nolock + ",activitystates " + nolock;
                                if(whereStatment.compareToIgnoreCase("") != 0){
                                        whereStatment += " and ";
                                }
                                whereStatment += " activitystates.".concat(sharkColumnName).concat(" = activities.state and processes.id = activities.processid ");
                                bTaskTableUse = true;
                            }
                            if(!deadlineTaskStateIncluded) {
                                selectStatement += " activities.state as deadlinetaskstate, ";
                                scalars.put("deadlinetaskstate", StandardBasicTypes.LONG);
                                deadlineTaskStateIncluded = true;
                            }
                            if(!taskFinishIncluded) {
                                selectStatement += hmTaskVariables.get("taskFinish") +  " as taskFinish, ";
                                scalars.put("taskFinish", StandardBasicTypes.LONG);
                                taskFinishIncluded = true;
                            }
                            if(!deadlineIncluded) {
                                fromStatement += " , deadlines " + nolock;
                                whereStatment += " and deadlines.activity = activities.".concat(sharkColumnName).concat(" ");
                                deadlineIncluded = true;
                            }

                            if (StringUtils.isNotEmpty(sValue)) {
                                whereStatment2 += DBUtils.CreatWhereStatement(whereStatment2, "deadlines.exceptionname", sValue,
                                        bUpperCase);
                                if (userIsFiltered(searchVariable)) {
                                    whereStatment2WithAssignmentstableFilter += DBUtils.CreatWhereStatement(
                                            whereStatment2WithAssignmentstableFilter, "deadlines.exceptionname", sValue,
                                            bUpperCase);
                                }
                            }
                            selectStatement += " deadlines.exceptionname as " + sName + " ";
                            scalars.put(sName, StandardBasicTypes.STRING);
					}else if(i > 18){
						WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(sProcessDefId);
						DataField dataField = wp.getDataField(sName);
						if(dataField == null){
							throw new IllegalArgumentException("Unknown process variable: " + sName);
						}
						selectStatement += sIdxProcessTable + "." + sName;
						usedProcessVariables.add(sName);
						if(dataField != null){
							DataType dtType = dataField.getDataType();
							if(dtType != null){
								String sType = dtType.getDataTypes().getBasicType().getType().toString();
								String sSubType = "";
								ExtendedAttributes variableExtendedAttributes = dataField.getExtendedAttributes();
								hmTypeVariables.put(sName,sType);
								// SUBTYPE decides how a value is displayed: as a date, an amount
								// or a number. An EXTYPE of USERNAME makes the display code show
								// the user's full name instead.
								if(variableExtendedAttributes.containsElement("SUBTYPE")) {
									ExtendedAttribute ea = variableExtendedAttributes
											.getFirstExtendedAttributeForName("SUBTYPE");
									sSubType = ea.getVValue();
									log.debug("SubType: " + sSubType);
									hmSubTypeVariables.put(sName, sSubType);
								}
								if(variableExtendedAttributes.containsElement("EXTYPE")) {
									ExtendedAttribute ea = variableExtendedAttributes
											.getFirstExtendedAttributeForName("EXTYPE");
									hmExTypeVariables.put(sName, ea.getVValue());
								}
								sValue = Tools.SetValuesForDefaults(sValue, sUserName);
								sValue2 = Tools.SetValuesForDefaults(sValue2, sUserName);
								
								// The basic type chooses both the scalar type and the filter
								// builder. STRING with subtype DATE and DATETIME use a date range,
								// FLOAT (as DOUBLE) and INTEGER (as LONG) use a numeric range, and
								// BOOLEAN has its own builder.
								if (sType.compareToIgnoreCase("STRING") == 0)
								{
									scalars.put(sName, StandardBasicTypes.STRING);					
									if (sSubType.compareToIgnoreCase("DATE") == 0)
									{
										if(StringUtils.isNotBlank(sValue) || StringUtils.isNotBlank(sValue2)) 
										{
											whereStatment2 = Tools.CreatWhere2DateValuesStatement(whereStatment2, sName, sValue, sValue2);
											if(userIsFiltered(searchVariable)) {
												whereStatment2WithAssignmentstableFilter = Tools.CreatWhere2DateValuesStatement(
														whereStatment2WithAssignmentstableFilter, sName, sValue, sValue2);
											}
										}
									}
									else
									{
										if(StringUtils.isNotBlank(sValue)) 
										{
											whereStatment2 = Tools.CreatWhereStatement(whereStatment2, sName, sValue, bUpperCase);
											if(userIsFiltered(searchVariable)) {
												whereStatment2WithAssignmentstableFilter = Tools.CreatWhereStatement(
														whereStatment2WithAssignmentstableFilter, sName, sValue, bUpperCase);
											}
										}
									}
								}
								else if (sType.compareToIgnoreCase("DATETIME") == 0)
								{
									scalars.put(sName, StandardBasicTypes.STRING);					
									if(StringUtils.isNotBlank(sValue) || StringUtils.isNotBlank(sValue2)) 
									{
										whereStatment2 = Tools.CreatWhere2DateValuesStatement(whereStatment2, sName, sValue, sValue2);
										if(userIsFiltered(searchVariable)) {
											whereStatment2WithAssignmentstableFilter = Tools.CreatWhere2DateValuesStatement(
													whereStatment2WithAssignmentstableFilter, sName, sValue, sValue2);
										}
									}
								}
								else if (sType.compareToIgnoreCase("FLOAT") == 0)
								{
									scalars.put(sName, StandardBasicTypes.DOUBLE);					
									if(StringUtils.isNotBlank(sValue) || StringUtils.isNotBlank(sValue2)) 
									{
										whereStatment2 = Tools.CreatWhere2NumericValuesStatement(whereStatment2, sName, sValue, sValue2);
										if(userIsFiltered(searchVariable)) {
											whereStatment2WithAssignmentstableFilter = Tools.CreatWhere2NumericValuesStatement(
													whereStatment2WithAssignmentstableFilter, sName, sValue, sValue2);
										}
									}
								}
								else if (sType.compareToIgnoreCase("INTEGER") == 0)
								{
									scalars.put(sName, StandardBasicTypes.LONG);					
									if(StringUtils.isNotBlank(sValue) || StringUtils.isNotBlank(sValue2)) 
									{
										whereStatment2 = Tools.CreatWhere2NumericValuesStatement(whereStatment2, sName, sValue, sValue2);
										if(userIsFiltered(searchVariable)) {
											whereStatment2WithAssignmentstableFilter = Tools.CreatWhere2NumericValuesStatement(
													whereStatment2WithAssignmentstableFilter, sName, sValue, sValue2);
										}
									}									
								}
								else if (sType.compareToIgnoreCase("BOOLEAN") == 0)
								{
									scalars.put(sName, StandardBasicTypes.STRING);					
									if(StringUtils.isNotBlank(sValue) || StringUtils.isNotBlank(sValue2)) 
									{
										whereStatment2 = Tools.CreateWhere2BooleanValuesStatement(whereStatment2, sName, sValue, sValue2);
										if(userIsFiltered(searchVariable)) {
											whereStatment2WithAssignmentstableFilter = Tools.CreateWhere2BooleanValuesStatement(
													whereStatment2WithAssignmentstableFilter, sName, sValue, sValue2);
										}
									}
								}
								else 
								{
									scalars.put(sName, StandardBasicTypes.STRING);					
									if(StringUtils.isNotBlank(sValue) || StringUtils.isNotBlank(sValue2)) 
									{
										whereStatment2 = Tools.CreatWhere2ValuesStatement(
											whereStatment2, hmProcessVariables.get(sName), sValue, sValue2);
										if(userIsFiltered(searchVariable)) {
											whereStatment2WithAssignmentstableFilter = Tools.CreatWhere2ValuesStatement(
												whereStatment2WithAssignmentstableFilter, hmProcessVariables.get(sName), sValue, sValue2);
										}
									}
								}
							}
						}
					}
				}
			}


			// Only a single trailing comma is removed here, the one left by the last processed
			// field.
			String sTemp = selectStatement.trim();
			if(sTemp.endsWith(","))
			{
				sTemp = sTemp.substring(0,sTemp.length()-1);
			}
			selectStatement = sTemp;
			

			// The IN list holds every known process definition whose view right check returns more
			// than -1. For example, ids a and b give in ('a','b'). With no accessible definitions,
			// "1=0" makes the query return no rows.
			if(true == checkRights ) {
				{
					StringBuilder accessibleProcesses = new StringBuilder();
					Map<PackageDetails, List<ProcessDetails>> processesDefIdsMap = XpdlPackageManager.getInstance().getAllWorkflowProcessesDefIds();
					Set<String> processesDefIds = new HashSet<String>();
					processesDefIdsMap.values().forEach(processesForPackage -> 
						processesForPackage.forEach(processInPackage -> 
							processesDefIds.add(processInPackage.getProcessDefinitionId())));
					for (String processDefId : processesDefIds) {
						if (Authorization.checkRight("System.Workflow.Processes.view." + processDefId, userRights, userGroupRights) > -1) {
							accessibleProcesses.append("'").append(processDefId).append("',");
						}
					}
					if (accessibleProcesses.length() > 0) {
						whereStatment += " and processdefinitions.processdefinitionid in (" + accessibleProcesses.deleteCharAt(accessibleProcesses.length() - 1).toString() + ")";
					} else {
						whereStatment += " and 1=0";
					}
				}
			}



			// whereStatment always starts with the processes join, so this test holds. The count
			// is taken over the DISTINCT rows, and when a task user is filtered, the
			// assignmentstable branch is UNIONed inside the counted subquery.
			if(whereStatementsAreNotEmpty(whereStatment, whereStatment2))
			{
				String withAssTab = "";
				if(userIsFiltered(searchVariable)) {
					withAssTab = " UNION SELECT Distinct " + selectStatement + " FROM " + fromStatement + ", assignmentstable WHERE activities.id = assignmentstable.activityid and" + whereStatment + whereStatment2WithAssignmentstableFilter;
				}
				sQuery = "SELECT '<nr>' as nr, count(*) as count FROM ( SELECT Distinct " + selectStatement +
						" FROM " + fromStatement +
						"WHERE " + whereStatment + whereStatment2 + withAssTab + " ) sQ1";
			}
			else
			{
				sQuery = "SELECT '<nr>' as nr, count(*) as count FROM ( SELECT Distinct " + selectStatement +
						" FROM " + fromStatement + " ) sQ1";
			}
			
			// When activities are joined, rows are kept only if they have no pm_activity_status
			// entry, or if their newest entry is not of type 1. The boolean literal comes from the
			// Hibernate dialect so it matches the database.
			if(sQuery != null && sQuery.contains("activities.id as activityid")) 
			{
				sQuery += " left outer join pm_activity_status pma1 on(sQ1.procid=pma1.process_id and sQ1.activityid=pma1.activity_id) where (pma1.status_is_newest is null or pma1.status_is_newest=";
				sQuery += HibernateUtil.getDialect().toBooleanValueString(true);
				sQuery += ") and (pma1.status_type is null or pma1.status_type<>1)";
			}

			// Each subflow's count query replaces every occurrence of the parent definition id,
			// and '<nr>' is replaced with its index so that UNION keeps rows with equal counts.
			// For example, ('<nr>',5) and ('0',5) both survive, and the outer sum gives 10.
			boolean shouldCount = false;
			String sSubQuery = sQuery;
			for(int j=0;j<vSubProcesses.size();j++)
			{
				String sSubProc = vSubProcesses.elementAt(j);
				if(shouldAddSubflow(sSubProc, usedProcessVariables) == true) {
					String sNewSubQuery = sSubQuery.replace(sProcessDefId, sSubProc);
					sNewSubQuery = sNewSubQuery.replace("<nr>",j+"");
					sQuery += " UNION " + sNewSubQuery;
					shouldCount = true;
				} else {
					log.warn("subflow with id = "+sSubProc+" does not contain all variables from parent process.");
				}
			}
			// The sum wrapper is added only when at least one subflow was unioned. Otherwise the
			// query stays a single count row.
			if(shouldCount) {
				sQuery = "select sum(count) as count from ( " + sQuery + " ) subQuery ";
			}
			
			vQuery.add(sQuery);
			
			// The count query is already in vQuery at this point, so a count-only caller reads it
			// from there.
			if(onlyCount) {
				return null;
			}
			
			// The data query reuses the same SELECT, FROM and WHERE pieces as the count, without
			// the count wrapper, and adds the assignmentstable UNION branch when a task user is
			// filtered.
			if(whereStatementsAreNotEmpty(whereStatment, whereStatment2))
			{
				sQuery = "SELECT Distinct " + selectStatement +
						" FROM " + fromStatement +
						"WHERE " + whereStatment + whereStatment2;
				if(userIsFiltered(searchVariable)) {
					sQuery += " UNION SELECT Distinct " + selectStatement + " FROM " + fromStatement + ", assignmentstable WHERE activities.id = assignmentstable.activityid and" + whereStatment + whereStatment2WithAssignmentstableFilter;
				}
			}
			else
			{
				sQuery = "SELECT Distinct " + selectStatement +
						" FROM " + fromStatement;
			}
			
			// Sorting the forms with AdvanceVariableListComp fixes the order of the extra ORDER BY
			// keys and of the variables inside each result.
			AdvanceVariableListComp avc = new AdvanceVariableListComp();
			Collections.sort(alVariableList,avc);

			// Subflow unions for the data query need no '<nr>' change, because identical rows from
			// parent and subflow are meant to collapse under UNION.
			sSubQuery = sQuery;
			for(int j=0;j<vSubProcesses.size();j++) {
				String sSubProc = vSubProcesses.elementAt(j);
				if(shouldAddSubflow(sSubProc, usedProcessVariables) == true) {
					String sNewSubQuery = sSubQuery.replace(sProcessDefId,
							sSubProc);
					sQuery += " UNION " + sNewSubQuery;
				} else {
					log.warn("subflow with id = "+sSubProc+" does not contain all variables from parent process.");
				}
			}
			// The whole union is wrapped as v1 so that the activity-status filter applies to
			// parent and subflow rows alike.
			if(sQuery != null && sQuery.contains("activities.id as activityid")) 
			{
				sQuery = "select v1.* from (" + sQuery + ") v1 left outer join pm_activity_status pma1 on(v1.procid=pma1.process_id and v1.activityid=pma1.activity_id) where (pma1.status_is_newest is null or pma1.status_is_newest=";
				sQuery += HibernateUtil.getDialect().toBooleanValueString(true);
				sQuery = sQuery + ") and (pma1.status_type is null or pma1.status_type<>1)";
			}
			
			List<String> basicSort = new ArrayList<String>();
			boolean bAddOrder = false;
			// The sort column must be a registered alias, which keeps unknown names out of ORDER
			// BY. A nonzero order type other than 1 or 2 sorts with no explicit direction.
			if(iSortOrderType != 0 && scalars.containsKey(sSortColumnName))
			{
				String sOrderBy = " ORDER BY " + sSortColumnName + " ";
				if(iSortOrderType == 2) {
					sOrderBy = sOrderBy + "ASC ";
				}
				if(iSortOrderType == 1){
					sOrderBy = sOrderBy + "DESC ";
				}
				sQuery += sOrderBy;
				bAddOrder = true;
				basicSort.add(sSortColumnName);
			}
			
			List<String> additionalSort = new ArrayList<String>();
			additionalSort.add("procid");
			
			// Active fields with an ASC or DESC sort type become further sort keys. Other active,
			// registered fields are queued after procid as tie-breakers. For example, a primary
			// sort on procStart with type 1, procName with ASC and taskName with no sort type
			// gives ORDER BY procStart DESC , procName ASC , procid, taskName.
			for(int i=0;i<alVariableList.size();i++)
			{
				AdvanceVariableForm var = (AdvanceVariableForm) alVariableList.get(i);
				String sName = var.getName();
				String sSortType = var.getSortType();
				String sActive = var.getActive();
				var.getPosition();
				if(sSortType != null && sSortType.compareTo("") != 0 && sActive != null && sActive.equals("on") && !basicSort.contains(sName)
						&& isSortDirection(sSortType) && scalars.containsKey(sName)) {
					if(bAddOrder == false) {
						sQuery += " ORDER BY ";
						bAddOrder = true;
					} else {
						sQuery += " , ";
					}
					sQuery = sQuery + sName +  " " + sSortType  + " ";
					basicSort.add(sName);
				} else if(StringUtils.isNotBlank(sName) && sActive != null && sActive.equals("on") && scalars.containsKey(sName)){
					additionalSort.add(sName);
				}
			}
			// The tie-breakers give rows a fixed order even when the earlier keys are equal, which
			// offset and limit paging depend on.
			if(bSortResults) {
				for(String order:additionalSort) {
					if(!basicSort.contains(order)) {
						if(bAddOrder == false) {
							sQuery += " ORDER BY " + order;
							bAddOrder = true;
						} else {
							sQuery += ", " + order;
						}
					}
				}
			}
			
			log.debug("Query: " + sQuery);


			if (onlyQuery) {
				vQuery.add(sQuery);
				return null;
			} else {
				// The query is run with offset and then limit. Each row comes back as a map keyed
				// by the aliases registered in scalars.
				SimpleQuery simpleQuery = new SimpleQuery(sQuery, scalars);
				List<Map<String, Object>> resultList = simpleQuery.list(offset, limit);
				
				ArrayList<AdvanceSearchResult> alResult = new ArrayList<AdvanceSearchResult>();
				SimpleDateFormat sdf = new SimpleDateFormat(DBManagement.CONST_DATEFORMAT);
				
				I18Nxpdl messageXPDL = new I18Nxpdl(LocaleContextHolder.getLocale());
				// The delete right is checked once per process definition and then reused for
				// every row of that type.
				HashMap<String, Integer> processRemovalRights = new HashMap<String, Integer>();
				
				// These caches hold full names per user and package id and version per process
				// definition, so each is looked up once per search.
				Map<String, String> usersFullName = new HashMap<>();
				Map<String, Map<String, String>> packageWithVersionByProcess = new HashMap<>();
				// This map is null when there are no rows or no taskUser column. It maps an
				// activity id to the delegations of the users assigned to that activity.
				Map<String, Map<String, DelegatedActivity>> delegationActivities = getDelegationActivities(resultList);
				
				for (Map<String, Object> resultRow : resultList) {
					AdvanceSearchResult advanceSearchResult = new AdvanceSearchResult();
					String procid = (String) resultRow.get("procid");
					String procDefId = (String) resultRow.get("procDefId");
					String activityid = "";
					String activityDefId = "";
					// The task state name takes precedence over the process state name, and it
					// defaults to the empty string. A taskStateSelect column handled earlier in
					// the row replaces it.
					String sProcessTaskState = (String) resultRow.get("taskStateSelect");
					if (sProcessTaskState==null){
						sProcessTaskState = (String) resultRow.get("procStateSelect");
					}
					if (sProcessTaskState==null) sProcessTaskState="";
					advanceSearchResult.setProcessId(procid);
					advanceSearchResult.setProcessDefinitionId(procDefId);
					if (bTaskTableUse) {
						activityid = (String) resultRow.get("activityid");
						advanceSearchResult.setActivityId(activityid);
						activityDefId = (String) resultRow.get("activitydefinitionid");
						advanceSearchResult.setActivityDefinitionId(activityDefId);
					}
					advanceSearchResult.setUserName(sUserName);
					
					// The first row of a definition finds its package by definition id. Later rows
					// fetch the package by the cached id and version, so every row of that
					// definition sees the same package.
					org.enhydra.shark.xpdl.elements.Package pack;
					if (packageWithVersionByProcess.containsKey(procDefId)) {
						Map<String, String> packageInfo = packageWithVersionByProcess.get(procDefId);
						pack = XpdlPackageManager.getInstance().getPackage(packageInfo.get("packageId"), packageInfo.get("packageVersion"));
					} else {
						pack = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(procDefId);	
						packageWithVersionByProcess.put(procDefId, ImmutableMap.of("packageId", pack.getId(), "packageVersion", pack.getInternalVersion()));
					}
					WorkflowProcess wfProcess = pack.getWorkflowProcess(procDefId);
					// Only the locale and separators are set here. The variable context is filled
					// separately for each numeric value before it is formatted.
					ActivityInfo activityInfo = buildSimpleActivityInfo(procDefId, pack);
					
					// The display type is chosen from SUBTYPE first (DATE, AMOUNT, or
					// INTEGER/FLOAT as number). Otherwise it comes from the basic type
					// (INTEGER/FLOAT as number, date, BOOLEAN), and it defaults to text.
					for (int i = 0; i < alVariableList.size(); i++) {
						AdvanceSearchResult.AdvanceVariable variable = null;
						AdvanceVariableForm var = (AdvanceVariableForm)alVariableList.get(i);
						if((var.getActive() != null) && (var.getActive().compareToIgnoreCase("on") == 0)) {
							String sName = var.getName();
							String displayValue = "";
							String sType = "text";
							String sSubType2 = hmSubTypeVariables.get(sName);
							
							if(Tools.isNullOrEmpty(sSubType2) == false) {
								if(sSubType2.equalsIgnoreCase("DATE")) {
									sType = "date";
								} else if (sSubType2.equalsIgnoreCase("AMOUNT")) {
									sType = "amount";
								} else if (sSubType2.equalsIgnoreCase("INTEGER") || sSubType2.equalsIgnoreCase("FLOAT") ) {
									sType = "number";
								}
							} else {
								String sType2 = hmTypeVariables.get(sName);
								if(Tools.isNullOrEmpty(sType2) == false) {
									if(sType2.equalsIgnoreCase("INTEGER") || sType2.equalsIgnoreCase("FLOAT")) {
										sType = "number";
									} else	if(sType2.equalsIgnoreCase("DATE")) {
										sType = "date";
									} else if(sType2.equalsIgnoreCase("BOOLEAN")) {
										sType = "BOOLEAN";
									}
								}
							}
							// A failure while formatting one column is logged and drops only that
							// column from the result, not the row.
							try {
								Object value = resultRow.get(sName);
								String sValue = String.valueOf(value);
								if(value instanceof Long) {
									// Deadline values are millisecond differences. For rows with a
									// state above 1000005, the finish column becomes the reference
									// time and the _close value is used if it was selected. Values
									// outside ±4E12 ms are shown as "brak".
									if(sName.compareTo("taskDeadline")==0 || sName.compareTo("processDeadline")==0) {
										long currentTime = new Date().getTime();
										Long state = sName.equals("processDeadline") ? (Long)resultRow.get("deadlineprocstate") : (Long)resultRow.get("deadlinetaskstate");
										if(state > 1000005) {
											currentTime = sName.equals("processDeadline") ? (Long)resultRow.get("procFinish") : (Long)resultRow.get("taskFinish");
											if(resultRow.containsKey(sName+"_close")) {
												value = resultRow.get(sName+"_close");
											}
										}
										float deadlineTime = ((Long) value).floatValue();
										if(deadlineTime < -4E12 || deadlineTime > 4E12) {
											displayValue =  "brak";
										} else {
											sValue = String.valueOf(deadlineTime);
											// Days are rounded to two decimals. For example,
											// 129,600,000 ms gives 1.5. If getWorkingDays reports
											// 1 for the span, the free-day count is ceil(1.5) − 1
											// = 1, and the bracketed value becomes (129.6e6 −
											// 86.4e6)/86.4e6 = 0.5, so the display is "1.5 (0.5)".
											float deadlineInDays = (deadlineTime)/1000/3600/24;
											deadlineInDays = (float)(Math.round(deadlineInDays * 100))/100;
											float deadlinePeriod = (currentTime-deadlineTime);
											long freeDaysInDeadlinePeriod = 0;
											Notifications notification = new Notifications();
											if(deadlineInDays < 0) {
												long workingDays = notification.getWorkingDays(currentTime, (long)deadlinePeriod);
												freeDaysInDeadlinePeriod = (long)Math.floor(deadlineInDays) + workingDays;
											} else {
												long workingDays = notification.getWorkingDays((long)deadlinePeriod, currentTime);
												freeDaysInDeadlinePeriod = (long)Math.ceil(deadlineInDays) - workingDays;
											}
											float deadlineInDaysWithoutFreeDays = (deadlineTime-DateUtils.MILLIS_PER_DAY*freeDaysInDeadlinePeriod)/1000/3600/24;
											deadlineInDaysWithoutFreeDays = (float)(Math.round(deadlineInDaysWithoutFreeDays * 100))/100;
											displayValue = String.valueOf(deadlineInDays) + " (" + String.valueOf(deadlineInDaysWithoutFreeDays) + ")"; 
										}
									} else if(sName.compareTo("procStart")==0 || sName.compareTo("procFinish")==0
											|| sName.compareTo("taskStart")==0 || sName.compareTo("taskFinish") == 0) {
										String sState = "closed";
										if(sName.compareToIgnoreCase("taskFinish") == 0) {
											if(sProcessTaskState != null && !sProcessTaskState.isEmpty()) {
												sState = sProcessTaskState;
											} else {
												Object state = resultRow.get("taskState");
											    if(state != null) {
											    	sState = state.toString();
											    }
								            }
										} else if(sName.compareToIgnoreCase("procFinish") == 0) {
											sState = resultRow.get("procTempState").toString();
										}
										boolean bNoDate = false;
										try {
											long lState = new Long(sState);
											if(lState < 1000006) {
												displayValue = "n/a";
												sValue = null;
												bNoDate = true;
											}
										} catch(Exception e) {
											if(sState.startsWith("open")) {
												displayValue = "n/a";
												sValue = null;
												bNoDate = true;
											}
										}
										if(bNoDate==false) {
											displayValue = sdf.format(new Date((Long)value));
										}
									} else {
										displayValue = ((Long) value).toString();
									}
								} else if (value instanceof Double || "AMOUNT".equals(hmSubTypeVariables.get(sName)) 
										|| "FLOAT".equals(hmSubTypeVariables.get(sName))) {
									activityInfo.setActivityCtxMap(buildVariableCtx(sName, value));
									VariableToViewField variableToView = variableViewBuilder.buildToView(activityInfo, wfProcess.getDataField(sName), false);
									displayValue = variableToView.getDisplayValue();
								} else if ("BOOLEAN".equals(sType)) {
									displayValue = "true".equals(sValue) ? MessageHelper.getMessage("Tak") : MessageHelper.getMessage("Nie");
								} else if (value instanceof String){
									displayValue =(String) value;
								}
								// Some columns are rewritten after the value is read. State names
								// are localised. Process type, description and task name are
								// replaced by XPDL translations, and a name mask inside a process
								// name is expanded.
								if(displayValue == null) {
									displayValue = "";
								} else {
									if(sName.compareToIgnoreCase("procStateSelect") == 0) {
										displayValue = Tools.ChangeStateName(
											displayValue, true, oMessage);
									} else if(sName.compareToIgnoreCase("taskStateSelect") == 0) {
										sProcessTaskState = displayValue;
										displayValue = Tools.ChangeStateName(
												displayValue, false, oMessage);
									} else if(sName.compareToIgnoreCase("processType") == 0) {
										String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(displayValue);
										displayValue = messageXPDL.getString(XpdlKey.forPackage(packageId).forProcess(displayValue).getKey());
									}else if(sName.compareToIgnoreCase("procName") == 0) {
										if(displayValue.contains("process_name_mask")){
											String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(procDefId);
											String mainPart = messageXPDL.getString(XpdlKey.forPackage(packageId).forProcess(procDefId).forProcessNameMask().getKey());
											displayValue = displayValue.replace("process_name_mask", mainPart);
										}
									}else if(sName.compareToIgnoreCase("procDescr") == 0  ) {
										String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(procDefId);
										displayValue = messageXPDL.getString(XpdlKey.forPackage(packageId).forProcess(procDefId).getKeyDesc());
									}else if(sName.compareToIgnoreCase("taskName") == 0){
										String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(procDefId);
										displayValue = messageXPDL.getString(XpdlKey.forPackage(packageId).forProcess(procDefId).forActivity(activityDefId).getKey());
									}else if(sName.compareToIgnoreCase("taskUser") == 0){
										displayValue = getDisplayValueForTaskUsers(sValue, delegationActivities.get(resultRow.get("activityid")));
										resultRow.put("taskTempUser", sValue);
										var.setViewname(MessageHelper.getMessage("Wykonawca"));
									}
								}
								// Full names are looked up through the Shark admin interface and
								// cached per user name. If the lookup fails, the display value
								// stays as it was.
								if ("USERNAME".equals(hmExTypeVariables.get(sName)) && StringUtils.isNotBlank(sValue)) {
									try {
										String fullName = usersFullName.get(sValue);
										if (fullName == null) {
											fullName = Shark.getInstance().getAdminInterface().getUserGroupAdministration().getUserRealName(ut, sValue);
											usersFullName.put(sValue, fullName);
										}
										displayValue = fullName;
									} catch (BaseException e) {
										log.error(e.getMessage(),e);
									}
								}
								// The raw value and the display value are stored side by side. For
								// "n/a" dates the raw value is null.
								variable = advanceSearchResult.new AdvanceVariable(sName,sValue);
								variable.setPosition(var.getPosition());
								variable.setDisplayValue(displayValue);
								variable.setViewname(var.getViewname());
								variable.setType(sType);
							} catch(Exception e) {
								log.error(e.getMessage(),e);
							}
						} 
						if(variable != null){
							advanceSearchResult.getAlVariables().add(variable);
						}
					}
					// Export skips links. Task rows get an execute link only when the state is
					// below 1000006 but not 1000005 and the current user is among the task users.
					// Otherwise they get a details link, plus a resume link when the state is
					// exactly 1000005.
					if(isExport == false){
						String sLink = "Process";						
						if(bTaskTableUse == true){
							long lState = (Long)resultRow.get("taskState");	
							List<String> assignedUsers = getUsersFromRaw(((String) resultRow.get("taskTempUser")));
							if(lState < 1000006 &&
									(assignedUsers.contains(sUserName)) &&
									(lState != 1000005))
							{
								sLink = "<a href=\"ProcesActivity.do?activityId=" + activityid + 
										"&processKey=" + procid + "\">" + oMessage.getString("Wykonaj") + "</a>";
								sLink = sLink + " | <a href=\"ShowDetailHistory.do?histActivityId=" + activityid + 
										"&ProcessId=" + procid + "&key=" + processKey.get(activityid) + "\">" + oMessage.getString("Szczegoly") + "</a>";
							}
							else
							{
								sLink = "<a href=\"ShowDetailHistory.do?histActivityId=" + activityid + 
								"&ProcessId=" + procid + "&key=" + processKey.get(activityid) + "\">" + oMessage.getString("Szczegoly") + "</a>";
								if (lState == 1000005)
								{
									sLink = sLink + " | <a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_przywrocic") + "?\"))?" +
											"(new AjaxJspTag.PreFunctionUpdateInvoke({href: " +
		        							"\"ResumeActivity.do?ActivityId=" + activityid + "&ProcessId=" + procid +
		        							"\",  preFunction:FreezeScreen(), " +
		        							"postFunction: FreezeScreenAndClose(), id: \"page_bg\", evalScripts: true " +
		        							"})):(false)'>" + oMessage.getString("Przywroc_zadanie") + "</a>";
								}
							}
							// Admins also get cancel and suspend links for tasks whose state is
							// below 1000005.
							if(true == bAdmin && lState < 1000005) {
								sLink = sLink + " | <a href=\"javascript://nop/\" onclick=\"javascript:checkActivityBeforeAborting('"+procid+"','"+activityid+"'"+");\">" +
										oMessage.getString("Anuluj_zadanie") + "</a>";
								sLink += " | <a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_zawiesic") + "?\"))?(new AjaxJspTag.PreFunctionUpdateInvoke({href: " +
										"\"SuspendActivity.do?ActivityId=" + activityid + "&ProcessId=" + procid + "\",  " +
										"preFunction:FreezeScreen(), postFunction: FreezeScreenAndClose(), id: \"page_bg\", evalScripts: true " +
                                        "})):(false)'>" + oMessage.getString("Zawies_zadanie") + "</a>";
							}
						}
						else
						{
							// Process rows always get a history link. With a delete right of
							// exactly 0, they also get a delete link, and a cancel link when
							// procTempState starts with "open".
							String processTempType = (String)resultRow.get("procDefId");
							String procTempState = (String)resultRow.get("procTempState");
							int iRight = -1;
							if (processRemovalRights.get(processTempType) != null) {
								iRight = processRemovalRights.get(processTempType);
							} else {
								iRight = Authorization.checkRight("System.Workflow.Processes.delete."+processTempType, userRights, userGroupRights);
								processRemovalRights.put(processTempType, iRight);
							}
							sLink = "<a href=\"ShowProcessHistory.do?ProcessId=" + procid + "&key=" + processKey.get(procid) + "\">" + oMessage.getString("Historia") + "</a>";
							if(iRight == 0)
							{
								if (procTempState != null && procTempState.startsWith("open")) {
									sLink = sLink + " | <a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_anulowac") + "?\"))?(new AjaxJspTag.PreFunctionUpdateInvoke({href: " +
											"\"AbortProcess.do?ProcessId=" + procid + 
											"\",  preFunction:FreezeScreen(), " +
											"postFunction: FreezeScreenAndClose(), id: \"page_bg\", evalScripts: true " +
											"})):(false)'>" + oMessage.getString("Anuluj") + "</a>";
								}
								sLink = sLink + " | <a href=\"javascript://nop/\" onclick='javascript:return (confirm(\"" + oMessage.getString("Czy_na_pewno_chcesz_usunac") + "?\"))?(new AjaxJspTag.PreFunctionUpdateInvoke({href: " +
                                        "\"DeleteProcess.do?ProcessId=" + procid + 
                                        "\",  preFunction:FreezeScreen(), " +
                                        "postFunction: FreezeScreenAndClose(), id: \"page_bg\", evalScripts: true " +
                                        "})):(false)'>" + oMessage.getString("Usun") + "</a>";
							}
						}
						advanceSearchResult.setSearchLink(sLink);
					}
					alResult.add(advanceSearchResult);
				}
				// The commit happens only after every row is built, so a failure in any row rolls
				// back and returns null instead of partial results.
				ut.commit();
				Date dtEnd = new Date();
				log.debug("AdavanceProcessSearch execute in:"+(dtEnd.getTime()-dtStart.getTime()));
				log.trace("********************** Finish AdavanceProcessSearch **********************");
				return alResult;
			}
		}catch(Exception e){
			log.error("Exception: "+e.getLocalizedMessage(),e);
			try {
				if (ut != null)
					ut.rollback();
			} catch (Exception ex) {
				log.error(ex.getLocalizedMessage(), ex);
			}
			return null;
		} finally {
			// The transaction is released on every exit path after it was created, including the
			// early null returns.
			if (ut != null) {
				try {
				   ut.release();
				} catch (Exception e) {
					log.error(e.getLocalizedMessage(),e);
				}
			}
		}
	}

	/**
	 * Builds one condition that matches the user either as the activity's resource or through
	 * assignmentstable. It does this by cutting pieces out of two CreatWhereStatement fragments,
	 * so it depends on the exact shape of that output.
	 */
	private static String getWhereWithAssigmentsTable(String user, boolean bUpperCase) {
		return buildWhereWithAssigmentsTable(user, getActivitiesPart(user, bUpperCase), getAssigmentsPart(user, bUpperCase));
	}

	private static String getAssigmentsPart(String user, boolean bUpperCase) {
		return Tools.CreatWhereStatement("", " assignmentstable.resourceid ", user, bUpperCase);
	}

	private static String getActivitiesPart(String user, boolean bUpperCase) {
		return Tools.CreatWhereStatement("", " activities.resourceid ", user, bUpperCase);
	}


	/**
	 * A semicolon in the value means several users. That changes how the two fragments are spliced
	 * together.
	 */
	private static String buildWhereWithAssigmentsTable(String user, String whereActivitiesPart, String whereAssigmentsTablePart) {
		if(cointainsSeveralUsersInFilter(user)) {
			return buildForSeveralUsers(whereActivitiesPart, whereAssigmentsTablePart);
		}
		else {
			return builForSingleUser(whereActivitiesPart, whereAssigmentsTablePart);
		}
	}

	private static boolean cointainsSeveralUsersInFilter(String user) {
		return user.contains(";");
	}

	/**
	 * The leading four characters of each fragment are dropped, and the two conditions are joined
	 * by OR inside a single AND bracket.
	 */
	private static String builForSingleUser(String whereActivitiesPart, String whereAssigmentsTablePart) {
		int positionToCutAnd = 4;
		whereActivitiesPart = whereActivitiesPart.substring(positionToCutAnd);
		whereAssigmentsTablePart = whereAssigmentsTablePart.substring(positionToCutAnd);
		return " AND ( " + whereActivitiesPart + " OR " + whereAssigmentsTablePart + " ) ";
	}

	/**
	 * The last two characters of the first fragment and the first six of the second are cut off.
	 * This lets the two OR lists share the bracket that the first fragment opens.
	 */
	private static String buildForSeveralUsers(String whereActivitiesPart, String whereAssigmentsTablePart) {
		int positionToCutClosingBracket = whereActivitiesPart.length() - 2;
		whereActivitiesPart = whereActivitiesPart.substring(0, positionToCutClosingBracket);
		int positionToCutAndWithOpeningBracket = 6;
		whereAssigmentsTablePart = whereAssigmentsTablePart.substring(positionToCutAndWithOpeningBracket);
		return whereActivitiesPart + " OR " + whereAssigmentsTablePart;
	}

	/**
	 * True when the state filter does not start with "open". Combined with only-tasks-to-do, no
	 * row could match, so search returns null early.
	 */
	private static boolean emptyCommonPart(String activitiesStateSelect) {
		return !activitiesStateSelect.startsWith("open");
	}

	/**
	 * Sets the exact "open%" marker that the task-state branch turns into a numeric state test.
	 */
	private static void setFilterToOpenTasks(AdvanceVariableForm[] searchVariable) {
		searchVariable[10].setValue("open%");
	}

	/**
	 * Only the text "on", ignoring case, counts as active. Null counts as inactive.
	 */
	private static boolean isFieldActive(String sTaskActive) {
		return sTaskActive != null && sTaskActive.compareToIgnoreCase("on") == 0;
	}

	private static String requireColumn(Map<String, String> columns, String name) {
		String column = columns.get(name);
		if (column == null) {
			throw new IllegalArgumentException("Unknown search field: " + name);
		}
		return column;
	}

	/**
	 * The value is returned unchanged for concatenation into SQL. Text that NumberUtils does not
	 * accept as a number, such as 12 or -3.5 would be, throws IllegalArgumentException.
	 */
	private static String requireNumber(String value) {
		if (!NumberUtils.isNumber(value)) {
			throw new IllegalArgumentException("Not a number: " + value);
		}
		return value;
	}

	/**
	 * Only ASC or DESC in any case are accepted as sort directions. Surrounding spaces are
	 * ignored, but the untrimmed text is what gets appended.
	 */
	private static boolean isSortDirection(String sortType) {
		String direction = sortType.trim();
		return "ASC".equalsIgnoreCase(direction) || "DESC".equalsIgnoreCase(direction);
	}
	
	private static boolean whereStatementsAreNotEmpty(String whereStatment, String whereStatment2) {
		return whereStatment.compareToIgnoreCase("") != 0 || whereStatment2.compareToIgnoreCase("") != 0;
	}
	
	/**
	 * A non-blank task-user value at index 11 decides whether the assignmentstable UNION branch is
	 * added to both queries.
	 */
	private static boolean userIsFiltered(AdvanceVariableForm[] searchVariable) {
		return StringUtils.isNotBlank(searchVariable[11].getValue());
	}
	
	/**
	 * Returns null when there are no rows or the taskUser column is absent. The task-user display
	 * handles the null case.
	 */
	private static Map<String,Map<String,DelegatedActivity>> getDelegationActivities(List<Map<String, Object>> resultList) {
		if(containTaskUserColumn(resultList) == false) {
			return null;
		}
		return wrapDelegationActivities(getDelegations(resultList));
	}

	/**
	 * Only the first row is checked. All rows share the same set of aliases.
	 */
	private static boolean containTaskUserColumn(List<Map<String, Object>> resultList) {
		return !resultList.isEmpty() && resultList.get(0).containsKey("taskUser");
	}

	/**
	 * Loads delegations inside a Spring-managed Hibernate transaction. Each IN restriction is
	 * added only when its set is non-empty, so with both sets empty every DelegatedActivity row is
	 * loaded.
	 */
	private static List<DelegatedActivity> getDelegations(List<Map<String, Object>> resultList) {
		final Set<String> users = Sets.newHashSet();
		final Set<String> activities = Sets.newHashSet();
		collectUsersAndActivitiesFromResult(resultList, users, activities);
		
		TransactionTemplate tt = new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());
		return tt.execute(new TransactionCallback<List<DelegatedActivity>>() {
			
			public List<DelegatedActivity> doInTransaction(TransactionStatus status) {
					DetachedCriteria dc = DetachedCriteria.forClass(DelegatedActivity.class);
					if(CollectionUtils.isNotEmpty(users)) {
						dc.add( Restrictions.in("delegatedUser", users));
					}
					if(CollectionUtils.isNotEmpty(activities)) {
						dc.add( Restrictions.in("activityId", activities));
					}
					return dc.getExecutableCriteria(SpringContext.getBean(SessionFactory.class).getCurrentSession()).list();
			}
		});
	}
	
	/**
	 * Collects activity ids and every user named in each row's comma-separated taskUser value.
	 */
	private static void collectUsersAndActivitiesFromResult(List<Map<String, Object>> resultList, final Set<String> users, final Set<String> activities) {
		resultList.forEach(row -> {
			activities.add((String) row.get("activityid"));
			users.addAll(getUsersFromRaw(((String) row.get("taskUser"))));
		});
	}
	
	/**
	 * Splits on commas and removes all whitespace inside each name. For example, " a, b c" gives
	 * [a, bc]. Null or blank input gives an empty list, and empty pieces between commas stay as
	 * empty strings.
	 */
	private static List<String> getUsersFromRaw(String rawUsers) {
		List<String> users = Lists.newArrayList();
		if(StringUtils.isBlank(rawUsers)) {
			return users;
		}
		
		for (String user: rawUsers.split(",")) {
			user = user.replaceAll("\\s", "");
			users.add(user);
		}
		return users;
	}
	
	/**
	 * Groups delegations by activity id, then by delegated user. A later record for the same pair
	 * replaces an earlier one.
	 */
	private static Map<String,Map<String,DelegatedActivity>> wrapDelegationActivities(List<DelegatedActivity> delegatedActivitiesList) {
		Map<String,Map<String,DelegatedActivity>> delegationActivities = Maps.newHashMap();
		for(DelegatedActivity delegatedActivity: delegatedActivitiesList) {
			Map<String,DelegatedActivity> map = delegationActivities.get(delegatedActivity.getActivityId());
			if(map==null) {
				map = new HashMap<String,DelegatedActivity>();
				delegationActivities.put(delegatedActivity.getActivityId(), map);
			}
			map.put(delegatedActivity.getDelegatedUser(), delegatedActivity);
		}
		return delegationActivities;
	}
	
	/**
	 * With no delegations for the activity, the raw text is returned unchanged. Otherwise the
	 * users are re-joined with ", " and delegated ones are annotated. For example, "u1,u2" with u2
	 * delegated gives "u1, u2 (text id)".
	 */
	private static String getDisplayValueForTaskUsers(String rawUsers, final Map<String, DelegatedActivity> delegationsInActivity) {
		if(delegationsInActivity == null) {
			return rawUsers;
		}
		
		final List<String> formattedUsers = Lists.newArrayList();
		getUsersFromRaw(rawUsers).forEach(user -> {
			DelegatedActivity delegatedActivity = delegationsInActivity.get(user);
			if(delegatedActivity == null) {
				formattedUsers.add(user);
			} else {
				formattedUsers.add(buildUserWithDelegation(user, delegatedActivity));
			}
		});
		
		return  org.springframework.util.StringUtils.arrayToDelimitedString(formattedUsers.toArray(), ", ");
	}
	
	/**
	 * The label message is chosen by whether the delegation is inactive, and it is followed by the
	 * delegation's user id.
	 */
	private static String buildUserWithDelegation(String user, DelegatedActivity delegation) {
		String delegatedText = MessageHelper.getMessage("skrot-w_zastepstwie");
		String delegatedUser = delegation.getUserId();
		if(delegation.getInactive()) {
			delegatedText = MessageHelper.getMessage("skrot-dezaktywowany");
		}
		return user + " (" + delegatedText + " " + delegatedUser + ")";
	}
	
	/**
	 * A subflow is unioned in only if it declares every selected process variable. With none
	 * selected, every subflow qualifies.
	 */
	private static boolean shouldAddSubflow(String subFlowId, List<String> usedProcessVariables) {
		WorkflowProcess subWorkflowProcess = SharkFunctions.getWorkflowProcessByDefId(subFlowId); 
		DataFields subDataFields = subWorkflowProcess.getDataFields();
		for(String variableId:usedProcessVariables) {
			if(subDataFields.getDataField(variableId)==null) {
				return false;
			}
		}
		return true;
	}
	
	private static Map<String,Object> buildVariableCtx(String sName, Object value) {
		Map<String,Object> variableCtx = new HashMap<String, Object>();
		if (value instanceof Double) {
			variableCtx.put(sName, (Double) value);
		} else {
			variableCtx.put(sName, value == null ? 0D : NumberUtils.toDouble(value.toString().replace(" ", "").replace(",", ".")));
		}
		return variableCtx;
	}
	
	/**
	 * Only the package, process, locale and separator settings are filled in. The caller adds the
	 * variable context for each value before formatting.
	 */
	private static ActivityInfo buildSimpleActivityInfo (String procDefId, org.enhydra.shark.xpdl.elements.Package pack) {
		ActivityInfo activityInfo = new ActivityInfo();
		activityInfo.setPackageId(pack.getId());
		activityInfo.setProcessDefId(procDefId);
		activityInfo.setLocale(LocaleContextHolder.getLocale());
		activityInfo.setDecimalSeparator(FormUtils.buildDecimalSeparator());
		activityInfo.setThousandSeparator(FormUtils.buildThousandSeparator());
		return activityInfo;
	}
}
