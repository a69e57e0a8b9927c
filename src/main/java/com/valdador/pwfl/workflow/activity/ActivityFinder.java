package com.valdador.pwfl.workflow.activity;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

import com.valdador.pwfl.transaction.SharkTransactionManager;

/**
 * Look-ups of activity instances, read in the thread's engine transaction (or a new one), so that a tool that the
 * engine runs sees the activities of its transaction.
 */
@Repository
public class ActivityFinder {

    private static final String COLUMNS = "a.id, a.activitydefinitionid, a.processid, a.name, s.keyvalue, "
            + "a.theresource, a.activated, a.laststatetime FROM activities a "
            + "LEFT JOIN activitystates s ON s.oid = a.state ";

    /** The open states of the engine (open.running, open.not_running.not_started, open.not_running.suspended). */
    private static final String OPEN_STATES = "(1000001, 1000003, 1000005)";

    /** The process's activities that are assigned to the user. */
    public List<Activity> findActivitiesAssignedToUserFromProcess(String userName, String processId) {
        return find("SELECT " + COLUMNS + "WHERE a.processid = ? AND EXISTS (SELECT 1 FROM assignmentstable s "
                + "WHERE s.activity = a.oid AND s.resourceid = ?) ORDER BY a.oid", processId, userName);
    }

    /** The process's activities that the user performed. */
    public List<Activity> findActivitiesExecutedByUserFromProcess(String userName, String processId) {
        return find("SELECT " + COLUMNS + "WHERE a.processid = ? AND a.theresource = ? ORDER BY a.oid", processId,
                userName);
    }

    /** The process's open activities, in the order they opened. */
    public List<Activity> findOpenedActivities(String processId) {
        return find("SELECT " + COLUMNS + "WHERE a.processid = ? AND a.state IN " + OPEN_STATES + " ORDER BY a.oid",
                processId);
    }

    /** The process's activities, in the order they opened. */
    public List<Activity> findByProcess(String processId) {
        return find("SELECT " + COLUMNS + "WHERE a.processid = ? ORDER BY a.oid", processId);
    }

    /** The process's activity, or null. */
    public Activity findByActivityId(String processId, String activityId) {
        List<Activity> activities = find("SELECT " + COLUMNS + "WHERE a.processid = ? AND a.id = ?", processId,
                activityId);
        return activities.isEmpty() ? null : activities.get(0);
    }

    private List<Activity> find(final String sql, final String... parameters) {
        try {
            return SharkTransactionManager.execute(() -> {
                List<Activity> activities = new ArrayList<Activity>();
                try (PreparedStatement s = SharkTransactionManager.current().getConnection()
                        .prepareStatement(sql)) {
                    for (int i = 0; i < parameters.length; i++) {
                        s.setString(i + 1, parameters[i]);
                    }
                    try (ResultSet r = s.executeQuery()) {
                        while (r.next()) {
                            activities.add(new Activity(r.getString(1), r.getString(2), r.getString(3),
                                    r.getString(4), r.getString(5), r.getString(6), (Long) r.getObject(7),
                                    (Long) r.getObject(8)));
                        }
                    }
                }
                return activities;
            });
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read activities", e);
        }
    }
}
