/*
 * Collects the criteria and display settings of a task and process query as a Struts form bean,
 * all held as strings. Struts fills the fields through the setters from matching request
 * parameters, accepts them all in validate and leaves them alone in reset. Three groups of fields
 * share one pattern of plain getters and setters: task criteria, process criteria with the
 * useProcessValues, useTaskValues and only-flags, and the show_ values. Some fields start as empty
 * strings and the rest as null, so callers reading a field that was not submitted get one or the
 * other depending on where it was initialised.
 */
package com.talrarex.struts.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class TaskBeanForm extends ActionForm {

	/**
	 * The nine task string fields declared with "" here, taskDeadlineName included, read as empty
	 * rather than null until a setter replaces them.
	 */
	private String taskName = "";
	private String taskStatus = "";
	private String taskUser = "";
	private String taskStart = "";
	private String taskFinish = "";	 
	private String taskStart2 = "";
	private String taskFinish2 = "";	 
	private String taskDadline = "";	
	
	/**
	 * Among the four flag fields, only useProcessValues is set to "" by the constructor; the other
	 * three stay null until a request supplies them.
	 */
	private String useProcessValues;
	private String useTaskValues;
	private String onlyActiveTask;
	private String onlyLoggedUserTask;	
	
	private String taskDeadlineName = "";
	
	/**
	 * procType through procInitiator start as "" via the constructor, while procStart, procFinish,
	 * procStart2, procFinish2 and realizationPercent start as null.
	 */
	private String procType;
	private String procName;
	private String procStatus;
	private String procDescr;
	private String procInitiator;	 
	private String procStart;
	private String procFinish;
	/**
	 * The second start and finish values are stored separately, so procStart and procStart2, like
	 * procFinish and procFinish2, are set and read independently with no check of order or format.
	 */
	private String procStart2;
	private String procFinish2;
	/**
	 * Kept as text, so nothing here ensures the value is a number or lies in any range.
	 */
	private String realizationPercent;
	
	/**
	 * None of the show_ fields has an initial value, so each reads as null unless the request
	 * carries the matching parameter.
	 */
	private String show_taskName;
	private String show_taskStatus;
	private String show_taskUser;
	private String show_taskStart;
	private String show_taskFinish;
	private String show_taskDeadline;
	private String show_taskDeadlineName;
	
	private String show_procType;
	private String show_procName;
	private String show_procStatus;
	private String show_procDescr;
	private String show_procInitiator;	 
	private String show_procStart;
	private String show_procFinish;
	private String show_realizationPercent;
		
	/**
	 * Presets useProcessValues and five process fields to "", which together with the
	 * declaration-time defaults gives fifteen fields an empty-string start. Moving a field between
	 * the declaration defaults and this constructor has the same effect, but dropping one turns
	 * its initial value into null.
	 */
	public TaskBeanForm(){
		this.useProcessValues = "";		
		this.procType = "";
		this.procName = "";
		this.procStatus = "";
		this.procDescr = "";
		this.procInitiator = "";		 
	}
	
	/**
	 * A null return means no errors, so any combination of criteria, including all empty, reaches
	 * the action.
	 */
	public ActionErrors validate(ActionMapping mapping,HttpServletRequest request) {
		return null;
	}

	/**
	 * Does not restore the "" defaults or clear any field, so a reused instance keeps values from
	 * the previous submission where the new request omits them.
	 */
	public void reset(ActionMapping mapping,HttpServletRequest request) {
	}

	/**
	 * Each getter returns the stored reference directly, so a setter receiving null replaces an
	 * empty-string default with null.
	 */
	public String getTaskName() {
		return taskName;
	}

	public String getTaskStatus() {
		return taskStatus;
	}

	public String getTaskUser() {
		return taskUser;
	}

	public String getTaskStart() {
		return taskStart;
	}

	public String getTaskFinish() {
		return taskFinish;
	}

	public String getTaskStart2() {
		return taskStart2;
	}

	public String getTaskFinish2() {
		return taskFinish2;
	}

	/**
	 * The accessor name keeps the field's spelling taskDadline, so a request parameter must use
	 * that spelling to reach this field.
	 */
	public String getTaskDadline() {
		return taskDadline;
	}

	public String getUseProcessValues() {
		return useProcessValues;
	}

	public String getUseTaskValues() {
		return useTaskValues;
	}

	public String getOnlyActiveTask() {
		return onlyActiveTask;
	}

	public String getOnlyLoggedUserTask() {
		return onlyLoggedUserTask;
	}

	public String getTaskDeadlineName() {
		return taskDeadlineName;
	}

	public String getProcType() {
		return procType;
	}

	public String getProcName() {
		return procName;
	}

	public String getProcStatus() {
		return procStatus;
	}

	public String getProcDescr() {
		return procDescr;
	}

	public String getProcInitiator() {
		return procInitiator;
	}

	/**
	 * May return null, since this field has no initial value in the declaration or the
	 * constructor.
	 */
	public String getProcStart() {
		return procStart;
	}

	public String getProcFinish() {
		return procFinish;
	}

	public String getProcStart2() {
		return procStart2;
	}

	public String getProcFinish2() {
		return procFinish2;
	}

	public String getRealizationPercent() {
		return realizationPercent;
	}

	/**
	 * The show_ accessors keep the underscore in their property names, so request parameters and
	 * page references must use names such as show_taskName.
	 */
	public String getShow_taskName() {
		return show_taskName;
	}

	public String getShow_taskStatus() {
		return show_taskStatus;
	}

	public String getShow_taskUser() {
		return show_taskUser;
	}

	public String getShow_taskStart() {
		return show_taskStart;
	}

	public String getShow_taskFinish() {
		return show_taskFinish;
	}

	public String getShow_taskDeadline() {
		return show_taskDeadline;
	}

	public String getShow_taskDeadlineName() {
		return show_taskDeadlineName;
	}

	public String getShow_procType() {
		return show_procType;
	}

	public String getShow_procName() {
		return show_procName;
	}

	public String getShow_procStatus() {
		return show_procStatus;
	}

	public String getShow_procDescr() {
		return show_procDescr;
	}

	public String getShow_procInitiator() {
		return show_procInitiator;
	}

	public String getShow_procStart() {
		return show_procStart;
	}

	public String getShow_procFinish() {
		return show_procFinish;
	}

	public String getShow_realizationPercent() {
		return show_realizationPercent;
	}

	/**
	 * Stores the value as given with no trimming, so surrounding spaces and an empty string are
	 * kept as submitted.
	 */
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

	public void setTaskDadline(String taskDadline) {
		this.taskDadline = taskDadline;
	}

	/**
	 * Overwrites the constructor's "" default with whatever the request sends, including null if a
	 * caller passes it directly.
	 */
	public void setUseProcessValues(String useProcessValues) {
		this.useProcessValues = useProcessValues;
	}

	public void setUseTaskValues(String useTaskValues) {
		this.useTaskValues = useTaskValues;
	}

	public void setOnlyActiveTask(String onlyActiveTask) {
		this.onlyActiveTask = onlyActiveTask;
	}

	public void setOnlyLoggedUserTask(String onlyLoggedUserTask) {
		this.onlyLoggedUserTask = onlyLoggedUserTask;
	}

	public void setTaskDeadlineName(String taskDeadlineName) {
		this.taskDeadlineName = taskDeadlineName;
	}

	public void setProcType(String procType) {
		this.procType = procType;
	}

	public void setProcName(String procName) {
		this.procName = procName;
	}

	public void setProcStatus(String procStatus) {
		this.procStatus = procStatus;
	}

	public void setProcDescr(String procDescr) {
		this.procDescr = procDescr;
	}

	public void setProcInitiator(String procInitiator) {
		this.procInitiator = procInitiator;
	}

	public void setProcStart(String procStart) {
		this.procStart = procStart;
	}

	public void setProcFinish(String procFinish) {
		this.procFinish = procFinish;
	}

	public void setProcStart2(String procStart2) {
		this.procStart2 = procStart2;
	}

	/**
	 * Like the other date-like fields, stores raw text; any parsing or comparison with procStart2
	 * is left to the caller.
	 */
	public void setProcFinish2(String procFinish2) {
		this.procFinish2 = procFinish2;
	}

	public void setRealizationPercent(String realizationPercent) {
		this.realizationPercent = realizationPercent;
	}

	public void setShow_taskName(String show_taskName) {
		this.show_taskName = show_taskName;
	}

	public void setShow_taskStatus(String show_taskStatus) {
		this.show_taskStatus = show_taskStatus;
	}

	public void setShow_taskUser(String show_taskUser) {
		this.show_taskUser = show_taskUser;
	}

	public void setShow_taskStart(String show_taskStart) {
		this.show_taskStart = show_taskStart;
	}

	public void setShow_taskFinish(String show_taskFinish) {
		this.show_taskFinish = show_taskFinish;
	}

	public void setShow_taskDeadline(String show_taskDeadline) {
		this.show_taskDeadline = show_taskDeadline;
	}

	public void setShow_taskDeadlineName(String show_taskDeadlineName) {
		this.show_taskDeadlineName = show_taskDeadlineName;
	}

	public void setShow_procType(String show_procType) {
		this.show_procType = show_procType;
	}

	public void setShow_procName(String show_procName) {
		this.show_procName = show_procName;
	}

	public void setShow_procStatus(String show_procStatus) {
		this.show_procStatus = show_procStatus;
	}

	public void setShow_procDescr(String show_procDescr) {
		this.show_procDescr = show_procDescr;
	}

	public void setShow_procInitiator(String show_procInitiator) {
		this.show_procInitiator = show_procInitiator;
	}

	public void setShow_procStart(String show_procStart) {
		this.show_procStart = show_procStart;
	}

	public void setShow_procFinish(String show_procFinish) {
		this.show_procFinish = show_procFinish;
	}

	/**
	 * Kept as text with no numeric check, matching realizationPercent alongside it.
	 */
	public void setShow_realizationPercent(String show_realizationPercent) {
		this.show_realizationPercent = show_realizationPercent;
	} 

}
