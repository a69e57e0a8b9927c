package com.talrarex.database.workflow.activities;

import com.valdador.pwfl.database.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * The tasks' processing statuses in pm_activity_status: one row per status an activity has had, the
 * newest flagged with status_is_newest. Task lists hide the tasks whose newest status is processing.
 */
public class ActivityStatusManagerExtended {
    private static Logger logger = Logger.getLogger(ActivityStatusManagerExtended.class);

    /** The task is being processed (accepted in the background). */
    public static final int STATUS_PROCESSING = 1;
    /** Processing the task failed. */
    public static final int STATUS_ERROR = 2;

    /** Gives every task whose newest status is still processing (left so by a stop) a newest status of error. */
    public static void restoreProcessingTasks() throws SQLException {
        Connection connection = DBUtils.connectToDB();
        try (PreparedStatement addError = connection.prepareStatement(
                "INSERT INTO pm_activity_status (process_id, activity_id, status_is_newest, status_type)"
                        + " SELECT process_id, activity_id, true, ? FROM pm_activity_status"
                        + " WHERE status_is_newest = true AND status_type = ?");
                PreparedStatement keepOld = connection.prepareStatement(
                        "UPDATE pm_activity_status SET status_is_newest = false"
                                + " WHERE status_is_newest = true AND status_type = ?")) {
            connection.setAutoCommit(false);
            addError.setInt(1, STATUS_ERROR);
            addError.setInt(2, STATUS_PROCESSING);
            int restored = addError.executeUpdate();
            keepOld.setInt(1, STATUS_PROCESSING);
            keepOld.executeUpdate();
            connection.commit();
            logger.info("Zadania przetwarzane zmienione na bledne: " + restored);
        } catch (SQLException e) {
            connection.rollback();
            throw e;
        } finally {
            DBUtils.closeConnection(connection);
        }
    }
}
