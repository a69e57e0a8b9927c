package com.valdador.pwfl.workflow.activity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/** An activity instance (the engine's table). */
@Entity
@Table(name = "activities", schema = "dbo")
public class Activity {

    @Id
    @Column(name = "oid")
    private Long id;

    @Column(name = "id")
    private String activityId;

    @Column(name = "activitydefinitionid")
    private String activityDefinitionId;

    @Column(name = "processid")
    private String processId;

    @Column(name = "name")
    private String name;

    @Column(name = "state")
    private Long state;

    @Column(name = "theresource")
    private String resource;

    @Column(name = "activated")
    private Long activated;

    @Column(name = "laststatetime")
    private Long lastStateTime;

    protected Activity() {
    }

    public Activity(Long id, String activityId, String activityDefinitionId, String processId, String name, Long state,
            String resource, Long activated, Long lastStateTime) {
        this.id = id;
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

    public Long getState() {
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
