package com.valdador.pwfl.workflow.variable.type;

/** The value columns of the engine's variable tables (processdata, activitydata). */
public enum WorkflowDataColumn {
    variablevaluevchar, variablevaluelong, variablevaluedbl, variablevaluebool
}
