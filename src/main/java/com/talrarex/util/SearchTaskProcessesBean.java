/*
 * Bundles one VariableListForm array with thirty-six strings, twenty-one filter values and fifteen
 * show_ values, into a single mutable holder. The constructor fills every field at once;
 * afterwards each field has a getter and setter that return or store it unchanged. Nothing here
 * parses, validates or derives a value, so whatever the strings mean is decided by the code that
 * reads them, and any caller may replace fields in any order.
 */
package com.talrarex.util;

import com.talrarex.struts.form.VariableListForm;

/**
 * Declares only the all-argument constructor, so Java supplies no no-arg one and reflection-based
 * tools that require it cannot instantiate this class.
 */
public class SearchTaskProcessesBean {

	/**
	 * Held by reference: the constructor, getter and setter all pass the same array, so edits to
	 * its elements through any holder show up here.
	 */
	VariableListForm[] variableListForm;

	/**
	 * Fields have package access, so code in com.talrarex.util can read or write them directly
	 * without going through the accessors.
	 */
	String sDateStart;
	String sDateFinish;
	String sDateStart2;
	String sDateFinish2;
	String sProcName;
	String sProcStatus;
	String sProcDescr;
	String sProcInitiator;
	String useProcessValues;
	String taskName;
	String taskStatus;
	String taskUser;
	String taskStart;
	String taskFinish;
	String taskStart2;
	String taskFinish2;
	String taskDadline;
	String useTaskValues;
	String sOnlyActiveTask;
	String sOnlyLoggedUserTask;
	String taskDeadlineName;

	/**
	 * These fifteen show_ strings are kept apart from the filter values above but are handled
	 * identically: stored and returned as given.
	 */
	String show_procDescr;
	String show_procFinish;
	String show_procInitiator;
	String show_procName;
	String show_procStart;
	String show_procStatus;
	String show_procType;
	String show_realizationPercent;
	String show_taskDeadline;
	String show_taskFinish;
	String show_taskName;
	String show_taskStart;
	String show_taskStatus;
	String show_taskUser;
	String show_taskDeadlineName;

	/**
	 * With thirty-six String parameters the compiler cannot catch two swapped arguments, so
	 * callers must follow this exact order: the array, the twenty-one filter strings in field
	 * order, then the fifteen show_ strings in field order.
	 */
	public SearchTaskProcessesBean(VariableListForm[] variableListForm, String sDateStart, String sDateFinish, String sDateStart2, String sDateFinish2, String sProcName,
			String sProcStatus, String sProcDescr, String sProcInitiator, String useProcessValues, String taskName, String taskStatus, String taskUser, String taskStart, String taskFinish,
			String taskStart2, String taskFinish2, String taskDadline, String useTaskValues, String sOnlyActiveTask, String sOnlyLoggedUserTask, String taskDeadlineName, String show_procDescr,
			String show_procFinish, String show_procInitiator, String show_procName, String show_procStart, String show_procStatus, String show_procType, String show_realizationPercent,
			String show_taskDeadline, String show_taskFinish, String show_taskName, String show_taskStart, String show_taskStatus, String show_taskUser, String show_taskDeadlineName) {
		super();
		// No null checks or copies: null, empty or duplicated values are stored exactly as passed
		// and come back unchanged from the getters.
		this.variableListForm = variableListForm;
		this.sDateStart = sDateStart;
		this.sDateFinish = sDateFinish;
		this.sDateStart2 = sDateStart2;
		this.sDateFinish2 = sDateFinish2;
		this.sProcName = sProcName;
		this.sProcStatus = sProcStatus;
		this.sProcDescr = sProcDescr;
		this.sProcInitiator = sProcInitiator;
		this.useProcessValues = useProcessValues;
		this.taskName = taskName;
		this.taskStatus = taskStatus;
		this.taskUser = taskUser;
		this.taskStart = taskStart;
		this.taskFinish = taskFinish;
		this.taskStart2 = taskStart2;
		this.taskFinish2 = taskFinish2;
		this.taskDadline = taskDadline;
		this.useTaskValues = useTaskValues;
		this.sOnlyActiveTask = sOnlyActiveTask;
		this.sOnlyLoggedUserTask = sOnlyLoggedUserTask;
		this.taskDeadlineName = taskDeadlineName;
		this.show_procDescr = show_procDescr;
		this.show_procFinish = show_procFinish;
		this.show_procInitiator = show_procInitiator;
		this.show_procName = show_procName;
		this.show_procStart = show_procStart;
		this.show_procStatus = show_procStatus;
		this.show_procType = show_procType;
		this.show_realizationPercent = show_realizationPercent;
		this.show_taskDeadline = show_taskDeadline;
		this.show_taskFinish = show_taskFinish;
		this.show_taskName = show_taskName;
		this.show_taskStart = show_taskStart;
		this.show_taskStatus = show_taskStatus;
		this.show_taskUser = show_taskUser;
		this.show_taskDeadlineName = show_taskDeadlineName;
	}

	/**
	 * Returns the stored array itself, not a copy, and returns null if null was stored.
	 */
	public VariableListForm[] getVariableListForm() {
		return this.variableListForm;
	}

	/**
	 * Under java.beans.Introspector rules this getter defines the property SDateStart, not
	 * sDateStart, because the name's first two letters are upper-case; property lookups by name
	 * must use that spelling. The same holds for every getS accessor below.
	 */
	public String getSDateStart() {
		return this.sDateStart;
	}

	public String getSDateFinish() {
		return this.sDateFinish;
	}

	public String getSDateStart2() {
		return this.sDateStart2;
	}

	public String getSDateFinish2() {
		return this.sDateFinish2;
	}

	public String getSProcName() {
		return this.sProcName;
	}

	public String getSProcStatus() {
		return this.sProcStatus;
	}

	public String getSProcDescr() {
		return this.sProcDescr;
	}

	public String getSProcInitiator() {
		return this.sProcInitiator;
	}

	public String getUseProcessValues() {
		return this.useProcessValues;
	}

	public String getTaskName() {
		return this.taskName;
	}

	public String getTaskStatus() {
		return this.taskStatus;
	}

	public String getTaskUser() {
		return this.taskUser;
	}

	public String getTaskStart() {
		return this.taskStart;
	}

	public String getTaskFinish() {
		return this.taskFinish;
	}

	public String getTaskStart2() {
		return this.taskStart2;
	}

	public String getTaskFinish2() {
		return this.taskFinish2;
	}

	/**
	 * Defines the property taskDadline, distinct from taskDeadlineName and show_taskDeadline;
	 * lookups by name must use this exact spelling.
	 */
	public String getTaskDadline() {
		return this.taskDadline;
	}

	public String getUseTaskValues() {
		return this.useTaskValues;
	}

	/**
	 * Like the other getS accessors, this exposes the property SOnlyActiveTask; the value is a
	 * String, and no conversion to boolean happens here.
	 */
	public String getSOnlyActiveTask() {
		return this.sOnlyActiveTask;
	}

	public String getSOnlyLoggedUserTask() {
		return this.sOnlyLoggedUserTask;
	}

	public String getTaskDeadlineName() {
		return this.taskDeadlineName;
	}

	/**
	 * Getters of the form getShow_x map to property show_x: Introspector lower-cases the leading S
	 * because the second character is lower-case.
	 */
	public String getShow_procDescr() {
		return this.show_procDescr;
	}

	public String getShow_procFinish() {
		return this.show_procFinish;
	}

	public String getShow_procInitiator() {
		return this.show_procInitiator;
	}

	public String getShow_procName() {
		return this.show_procName;
	}

	public String getShow_procStart() {
		return this.show_procStart;
	}

	public String getShow_procStatus() {
		return this.show_procStatus;
	}

	public String getShow_procType() {
		return this.show_procType;
	}

	public String getShow_realizationPercent() {
		return this.show_realizationPercent;
	}

	public String getShow_taskDeadline() {
		return this.show_taskDeadline;
	}

	public String getShow_taskFinish() {
		return this.show_taskFinish;
	}

	public String getShow_taskName() {
		return this.show_taskName;
	}

	public String getShow_taskStart() {
		return this.show_taskStart;
	}

	public String getShow_taskStatus() {
		return this.show_taskStatus;
	}

	public String getShow_taskUser() {
		return this.show_taskUser;
	}

	public String getShow_taskDeadlineName() {
		return this.show_taskDeadlineName;
	}

	/**
	 * Replaces the array reference; the previous array is not changed or cleared.
	 */
	public void setVariableListForm(VariableListForm[] variableListForm) {
		this.variableListForm = variableListForm;
	}

	/**
	 * Pairs with getSDateStart, so the read-write property is SDateStart; setting by the name
	 * sDateStart will not find this method.
	 */
	public void setSDateStart(String sDateStart) {
		this.sDateStart = sDateStart;
	}

	public void setSDateFinish(String sDateFinish) {
		this.sDateFinish = sDateFinish;
	}

	public void setSDateStart2(String sDateStart2) {
		this.sDateStart2 = sDateStart2;
	}

	public void setSDateFinish2(String sDateFinish2) {
		this.sDateFinish2 = sDateFinish2;
	}

	public void setSProcName(String sProcName) {
		this.sProcName = sProcName;
	}

	public void setSProcStatus(String sProcStatus) {
		this.sProcStatus = sProcStatus;
	}

	public void setSProcDescr(String sProcDescr) {
		this.sProcDescr = sProcDescr;
	}

	public void setSProcInitiator(String sProcInitiator) {
		this.sProcInitiator = sProcInitiator;
	}

	public void setUseProcessValues(String useProcessValues) {
		this.useProcessValues = useProcessValues;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public void setTaskStatus(String taskStatus) {
		this.taskStatus = taskStatus;
	}

	public void setTaskUser(String taskUser) {
		this.taskUser = taskUser;
	}

	public void setTaskStart(String taskStart) {
		this.taskStart = taskStart;
	}

	public void setTaskFinish(String taskFinish) {
		this.taskFinish = taskFinish;
	}

	public void setTaskStart2(String taskStart2) {
		this.taskStart2 = taskStart2;
	}

	public void setTaskFinish2(String taskFinish2) {
		this.taskFinish2 = taskFinish2;
	}

	/**
	 * Pairs with getTaskDadline; only this name reaches the taskDadline field.
	 */
	public void setTaskDadline(String taskDadline) {
		this.taskDadline = taskDadline;
	}

	public void setUseTaskValues(String useTaskValues) {
		this.useTaskValues = useTaskValues;
	}

	/**
	 * Accepts any String, including null; nothing here restricts it to particular values.
	 */
	public void setSOnlyActiveTask(String sOnlyActiveTask) {
		this.sOnlyActiveTask = sOnlyActiveTask;
	}

	public void setSOnlyLoggedUserTask(String sOnlyLoggedUserTask) {
		this.sOnlyLoggedUserTask = sOnlyLoggedUserTask;
	}

	public void setTaskDeadlineName(String taskDeadlineName) {
		this.taskDeadlineName = taskDeadlineName;
	}

	/**
	 * The show_ setters follow the same pattern: property show_procDescr and so on, with the
	 * underscore kept in the name.
	 */
	public void setShow_procDescr(String show_procDescr) {
		this.show_procDescr = show_procDescr;
	}

	public void setShow_procFinish(String show_procFinish) {
		this.show_procFinish = show_procFinish;
	}

	public void setShow_procInitiator(String show_procInitiator) {
		this.show_procInitiator = show_procInitiator;
	}

	public void setShow_procName(String show_procName) {
		this.show_procName = show_procName;
	}

	public void setShow_procStart(String show_procStart) {
		this.show_procStart = show_procStart;
	}

	public void setShow_procStatus(String show_procStatus) {
		this.show_procStatus = show_procStatus;
	}

	public void setShow_procType(String show_procType) {
		this.show_procType = show_procType;
	}

	public void setShow_realizationPercent(String show_realizationPercent) {
		this.show_realizationPercent = show_realizationPercent;
	}

	public void setShow_taskDeadline(String show_taskDeadline) {
		this.show_taskDeadline = show_taskDeadline;
	}

	public void setShow_taskFinish(String show_taskFinish) {
		this.show_taskFinish = show_taskFinish;
	}

	public void setShow_taskName(String show_taskName) {
		this.show_taskName = show_taskName;
	}

	public void setShow_taskStart(String show_taskStart) {
		this.show_taskStart = show_taskStart;
	}

	public void setShow_taskStatus(String show_taskStatus) {
		this.show_taskStatus = show_taskStatus;
	}

	public void setShow_taskUser(String show_taskUser) {
		this.show_taskUser = show_taskUser;
	}

	/**
	 * Each setter overwrites exactly its own field and nothing else, so setters may run in any
	 * order and after construction without affecting other values.
	 */
	public void setShow_taskDeadlineName(String show_taskDeadlineName) {
		this.show_taskDeadlineName = show_taskDeadlineName;
	}
}
