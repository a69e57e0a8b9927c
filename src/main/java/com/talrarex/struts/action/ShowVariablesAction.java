package com.talrarex.struts.action;

import com.talrarex.util.ActivityVariable;
import com.talrarex.util.ActivityVariableComp;
import com.talrarex.util.SharkFunctions;

import java.util.ArrayList;
import java.util.Collections;

import org.apache.struts.action.Action;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/** The variables of a process definition. */
public class ShowVariablesAction extends Action {

	/** The variables the process sees (the package's and its own), by view name. */
	public ArrayList<ActivityVariable> GetVarablesForProcess(String procTypeId) {
		WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(procTypeId);
		ArrayList<ActivityVariable> alVars = new ArrayList<ActivityVariable>();
		for (Object dataField : wp.getAllVariables().values()) {
			alVars.add(new ActivityVariable(0, ((DataField) dataField).getName()));
		}
		Collections.sort(alVars, new ActivityVariableComp());
		return alVars;
	}
}
