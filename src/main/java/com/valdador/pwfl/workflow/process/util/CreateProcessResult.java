package com.valdador.pwfl.workflow.process.util;

import java.util.List;

/** A created and started process: its id and the ids of its open activities. */
public class CreateProcessResult {

    private final String processId;
    private final List<String> activityIds;

    public CreateProcessResult(String processId, List<String> activityIds) {
        this.processId = processId;
        this.activityIds = activityIds;
    }

    public String getProcessId() {
        return processId;
    }

    public List<String> getActivityIds() {
        return activityIds;
    }
}
