/*
 * Stand-in for Enhydra Shark's org.enhydra.shark.api.client.wfmodel.WfActivity (the engine is not served): an
 * activity instance, whose state the engine stand-in keeps in its tables. Only the members the project calls.
 */
package org.enhydra.shark.api.client.wfmodel;

import java.util.List;
import java.util.Map;

import org.enhydra.shark.WorkflowEngine;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

public class WfActivity {

    private final String processKey;
    private final String key;

    public WfActivity(String processKey, String key) {
        this.processKey = processKey;
        this.key = key;
    }

    /** The activity id. */
    public String key(SharkTransaction t) {
        return key;
    }

    /** The process that holds the activity. */
    public WfProcess container(SharkTransaction t) {
        return new WfProcess(processKey);
    }

    /** The activity's variables by id. */
    public Map process_context(SharkTransaction t) throws BaseException {
        return WorkflowEngine.getActivityContext(t, key);
    }

    /** Sets variables of the activity (its result, written to the process when the activity completes). */
    public void set_result(SharkTransaction t, Map result) throws BaseException {
        WorkflowEngine.setActivityContext(t, key, result);
    }

    /** The state's name, e.g. open.not_running.not_started, open.running, closed.completed. */
    public String state(SharkTransaction t) throws BaseException {
        return WorkflowEngine.getActivityState(t, key);
    }

    public void change_state(SharkTransaction t, String newState) throws BaseException {
        WorkflowEngine.changeActivityState(t, key, newState);
    }

    /** Completes the activity and follows its transitions. */
    public void complete(SharkTransaction t) throws BaseException {
        WorkflowEngine.completeActivity(t, key);
    }

    /** The activity's assignments (at most maxNumber of them; 0 means all). */
    public WfAssignment[] get_sequence_assignment(SharkTransaction t, int maxNumber) throws BaseException {
        List<String> users = WorkflowEngine.getAssignees(t, key);
        int size = maxNumber > 0 ? Math.min(maxNumber, users.size()) : users.size();
        WfAssignment[] assignments = new WfAssignment[size];
        for (int i = 0; i < size; i++) {
            assignments[i] = new WfAssignment(key, users.get(i));
        }
        return assignments;
    }
}
