/*
 * Stand-in for Enhydra Shark's org.enhydra.shark.api.client.wfservice.SharkConnection (the engine is not served):
 * a user's connection, through which processes are created. Only the members the project calls.
 */
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.WorkflowEngine;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfResource;

public class SharkConnection {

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

    /** Creates (without starting) a process of the newest version of the package; the user is its requester. */
    public WfProcess createProcess(SharkTransaction t, String packageId, String processDefinitionId)
            throws BaseException {
        checkConnected();
        return new WfProcess(WorkflowEngine.createProcess(t, packageId, processDefinitionId, userId));
    }

    /** The connected user as a resource. */
    public WfResource getResourceObject(SharkTransaction t) throws BaseException {
        checkConnected();
        return new WfResource(userId);
    }

    private void checkConnected() throws NotConnected {
        if (userId == null) {
            throw new NotConnected("Not connected");
        }
    }
}
