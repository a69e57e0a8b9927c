/*
 * Stand-in for Enhydra Shark's org.enhydra.shark.api.client.wfmodel.WfAssignment (the engine is not served): one
 * user's assignment of an open activity (a row of the engine's assignment table). Only the members the project
 * calls.
 */
package org.enhydra.shark.api.client.wfmodel;

import org.enhydra.shark.WorkflowEngine;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

public class WfAssignment {

    private final String activityId;
    private String resourceKey;

    public WfAssignment(String activityId, String resourceKey) {
        this.activityId = activityId;
        this.resourceKey = resourceKey;
    }

    public WfResource assignee(SharkTransaction t) {
        return new WfResource(resourceKey);
    }

    /** Moves the assignment to another user. */
    public void set_assignee(SharkTransaction t, WfResource resource) throws BaseException {
        String newKey = resource.resource_key(t);
        WorkflowEngine.reassign(t, activityId, resourceKey, newKey);
        resourceKey = newKey;
    }
}
