/*
 * Stand-in for Enhydra Shark's org.enhydra.shark.api.client.wfservice.ExecutionAdministration (the engine is not
 * served): the administrator's handle on process and activity instances. Only the members the project calls.
 */
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.WorkflowEngine;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;

public class ExecutionAdministration {

    private String userId;

    /** Connects as the given user, whose password the engine's user table must hold. */
    public void connect(SharkTransaction t, String userId, String password, String engineName, String scope)
            throws BaseException {
        if (!WorkflowEngine.validateUser(userId, password)) {
            throw new ConnectFailed("Connection failed for user " + userId);
        }
        this.userId = userId;
    }

    public void disconnect(SharkTransaction t) throws BaseException {
        userId = null;
    }

    public WfProcess getProcess(SharkTransaction t, String processId) throws BaseException {
        checkConnected();
        WorkflowEngine.getProcessDefinitionId(t, processId);
        return new WfProcess(processId);
    }

    public WfActivity getActivity(SharkTransaction t, String processId, String activityId) throws BaseException {
        checkConnected();
        WorkflowEngine.getActivityDefinitionId(t, processId, activityId);
        return new WfActivity(processId, activityId);
    }

    private void checkConnected() throws NotConnected {
        if (userId == null) {
            throw new NotConnected("Not connected");
        }
    }
}
