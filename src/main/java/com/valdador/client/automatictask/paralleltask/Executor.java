package com.valdador.client.automatictask.paralleltask;

import java.util.HashMap;
import java.util.Map;

/**
 * One executor (user) of a parallel task in the buffer: whether the work is merged, the values of the variables
 * the task fills (variables) and of further variables joined like them (variablesInf).
 */
public class Executor {

    private String userId;
    private boolean merged;
    private Map<String, Object> variables = new HashMap<String, Object>();
    private Map<String, Object> variablesInf = new HashMap<String, Object>();

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isMerged() {
        return merged;
    }

    public void setMerged(boolean merged) {
        this.merged = merged;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }

    public void setVariables(Map<String, Object> variables) {
        this.variables = variables;
    }

    public Map<String, Object> getVariablesInf() {
        return variablesInf;
    }

    public void setVariablesInf(Map<String, Object> variablesInf) {
        this.variablesInf = variablesInf;
    }
}
