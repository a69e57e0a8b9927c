/*
 * Stand-in for Enhydra Shark's org.enhydra.shark.api.client.wfmodel.WfProcess (the engine is not served): a
 * process instance, whose state the engine stand-in keeps in its tables. Only the members the project calls.
 */
package org.enhydra.shark.api.client.wfmodel;

import java.util.Map;

import org.enhydra.shark.WorkflowEngine;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

public class WfProcess {

    private final String key;

    public WfProcess(String key) {
        this.key = key;
    }

    /** The process id. */
    public String key(SharkTransaction t) {
        return key;
    }

    /**
     * The name of the process's manager: <package id>#<package version>#<process definition id>, the package
     * version that the process was created from.
     */
    public String manager_name(SharkTransaction t) throws BaseException {
        return WorkflowEngine.getProcessMgrName(t, key);
    }

    /** The process variables by id (a HashMap, changeable by the caller). */
    public Map process_context(SharkTransaction t) throws BaseException {
        return WorkflowEngine.getProcessContext(t, key);
    }

    /** Writes the given variables of the process. */
    public void set_process_context(SharkTransaction t, Map context) throws BaseException {
        WorkflowEngine.setProcessContext(t, key, context);
    }

    /** Starts a created process: opens its first activities. */
    public void start(SharkTransaction t) throws BaseException {
        WorkflowEngine.startProcess(t, key);
    }
}
