/*
 * Holds one activity row as ActivityFinder builds it: the constructor takes the columns in the
 * order of its query, and the class has no setters, so the values never change after construction.
 */
package com.valdador.pwfl.workflow.activity;

/** An activity instance (a row of the engine's table activities; state is the name of its state). */
public class Activity {

    private String activityId;
    private String activityDefinitionId;
    private String processId;
    private String name;
    /**
     * The key value of the joined activity state; null when no state row matches, since
     * ActivityFinder uses a LEFT JOIN.
     */
    private String state;
    /**
     * The user who performed the activity; findActivitiesExecutedByUserFromProcess matches this
     * column against the user name.
     */
    private String resource;
    /**
     * Null when the column is null, since ActivityFinder reads it with getObject.
     */
    private Long activated;
    private Long lastStateTime;

    public Activity(String activityId, String activityDefinitionId, String processId, String name, String state,
            String resource, Long activated, Long lastStateTime) {
        this.activityId = activityId;
        this.activityDefinitionId = activityDefinitionId;
        this.processId = processId;
        this.name = name;
        this.state = state;
        this.resource = resource;
        this.activated = activated;
        this.lastStateTime = lastStateTime;
    }

    public String getActivityId() {
        return activityId;
    }

    public String getActivityDefinitionId() {
        return activityDefinitionId;
    }

    public String getProcessId() {
        return processId;
    }

    public String getName() {
        return name;
    }

    public String getState() {
        return state;
    }

    public String getResource() {
        return resource;
    }

    public Long getActivated() {
        return activated;
    }

    public Long getLastStateTime() {
        return lastStateTime;
    }
}
