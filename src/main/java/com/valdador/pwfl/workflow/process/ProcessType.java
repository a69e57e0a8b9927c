/*
 * Immutable value for one startable definition: its package id, process definition id and the name
 * read from the XPDL process. ProcessService.getProcessTypesForUser builds one for each definition
 * mayStart accepts.
 */
package com.valdador.pwfl.workflow.process;

/** A process definition that a user may start. */
public class ProcessType {

    private final String packageId;
    private final String processDefinitionId;
    private final String name;

    public ProcessType(String packageId, String processDefinitionId, String name) {
        this.packageId = packageId;
        this.processDefinitionId = processDefinitionId;
        this.name = name;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getProcessDefinitionId() {
        return processDefinitionId;
    }

    public String getName() {
        return name;
    }
}
