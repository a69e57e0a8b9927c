/*
 * Immutable record of one activity for the history view, filled once through the constructor and
 * only read afterwards; HistoryService builds one per activity of a process.
 */
package com.valdador.pwfl.form.dto.history;

/** One activity of a process's history: what it was, its state, who performed it and when. */
public class HistoryDto {

    private final String activityId;
    private final String activityDefinitionId;
    private final String name;
    private final String state;
    /**
     * The activity's resource as HistoryService passes it, shown as the performer.
     */
    private final String userName;
    private final Long started;
    /**
     * Null while the activity is not closed, since HistoryService sets it only for states that
     * start with "closed".
     */
    private final Long finished;

    public HistoryDto(String activityId, String activityDefinitionId, String name, String state, String userName,
            Long started, Long finished) {
        this.activityId = activityId;
        this.activityDefinitionId = activityDefinitionId;
        this.name = name;
        this.state = state;
        this.userName = userName;
        this.started = started;
        this.finished = finished;
    }

    public String getActivityId() {
        return activityId;
    }

    public String getActivityDefinitionId() {
        return activityDefinitionId;
    }

    public String getName() {
        return name;
    }

    public String getState() {
        return state;
    }

    public String getUserName() {
        return userName;
    }

    public Long getStarted() {
        return started;
    }

    public Long getFinished() {
        return finished;
    }
}
