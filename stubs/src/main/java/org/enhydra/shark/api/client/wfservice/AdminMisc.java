/*
 * Stand-in for Enhydra Shark's org.enhydra.shark.api.client.wfservice.AdminMisc (the engine is not served). Only
 * the members the project calls.
 */
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.WorkflowEngine;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

public class AdminMisc {

    /** The id of the process definition of a process instance. */
    public String getProcessDefinitionId(SharkTransaction t, String processId) throws BaseException {
        return WorkflowEngine.getProcessDefinitionId(t, processId);
    }

    /** The id of the activity definition of an activity instance of the process. */
    public String getActivityDefinitionId(SharkTransaction t, String processId, String activityId)
            throws BaseException {
        return WorkflowEngine.getActivityDefinitionId(t, processId, activityId);
    }
}
