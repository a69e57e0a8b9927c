/*
 * Holds one row of pm_notificationprocact as
 * DBManagement.getNotificationProcActByNotificationDefId reads it: the row id plus the process and
 * activity definition ids, all final and set only by the constructor.
 */
package com.talrarex.database;

/** A row of pm_notificationprocact: a process definition's activity that a notification watches. */
public class NotificationProcActTable {

    private final Long id;
    private final String processDefId;
    private final String activityDefId;

    public NotificationProcActTable(Long id, String processDefId, String activityDefId) {
        this.id = id;
        this.processDefId = processDefId;
        this.activityDefId = activityDefId;
    }

    public Long getId() {
        return id;
    }

    public String getProcessDefId() {
        return processDefId;
    }

    public String getActivityDefId() {
        return activityDefId;
    }
}
