/*
 * Mutable bean filled through the constructor or the setters and read by
 * ProcessService.createProcess. That method sends creator and creatorPassword to the engine's
 * connect, which checks them.
 */
package com.valdador.pwfl.workflow.process.util;

import java.util.Map;

/** What a new process is made of: its definition, its creator and its initial variables. */
public class ProcessBuilderDefinition {

    private String processDefId;
    private String creator;
    private String creatorPassword;
    /**
     * A null or empty value makes createProcess look up the package that defines processDefId.
     */
    private String packageId;
    /**
     * A null map leaves the new process's variables unset. Otherwise the map becomes the process
     * context before the process starts.
     */
    private Map<String, Object> variables;

    /**
     * Every field stays null until a setter fills it. The four-argument constructor leaves
     * variables null as well.
     */
    public ProcessBuilderDefinition() {
    }

    public ProcessBuilderDefinition(String processDefId, String creator, String creatorPassword, String packageId) {
        this.processDefId = processDefId;
        this.creator = creator;
        this.creatorPassword = creatorPassword;
        this.packageId = packageId;
    }

    public String getProcessDefId() {
        return processDefId;
    }

    public void setProcessDefId(String processDefId) {
        this.processDefId = processDefId;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getCreatorPassword() {
        return creatorPassword;
    }

    public void setCreatorPassword(String creatorPassword) {
        this.creatorPassword = creatorPassword;
    }

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }

    public void setVariables(Map<String, Object> variables) {
        this.variables = variables;
    }
}
