package com.talrarex.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.talrarex.database.DBManagement;

/**
 * Rights of users, stored in pm_rights (holder name, right name, level). Right names are dot-separated paths,
 * compared without regard to case; a right held on a path covers the rights below it (e.g. "System" covers
 * "system.workflow.processes.view.x"), and the most specific one held decides. Levels: 0 full, higher values lesser
 * rights; -1 means the right is not held.
 */
public class Authorization {

    public static int checkRight(String right, String name, boolean isGroup, boolean exactOnly) throws SQLException {
        Connection connection = DBManagement.ConnectToDB();
        try {
            return checkRight(connection, right, name, isGroup, exactOnly);
        } finally {
            DBManagement.CloseConnection(connection);
        }
    }

    /**
     * The level of the right that the user (or, with isGroup, the group) holds; with exactOnly only the right itself
     * counts, not the paths above it.
     */
    public static int checkRight(Connection connection, String right, String name, boolean isGroup, boolean exactOnly)
            throws SQLException {
        PreparedStatement ps = connection.prepareStatement("SELECT right_name, level FROM pm_rights "
                + "WHERE lower(holder) = lower(?) AND is_group = ?");
        try {
            ps.setString(1, name);
            ps.setBoolean(2, isGroup);
            ResultSet rs = ps.executeQuery();
            String asked = right.toLowerCase();
            int bestLength = -1;
            int level = -1;
            while (rs.next()) {
                String held = rs.getString(1).toLowerCase();
                boolean covers = held.equals(asked) || (!exactOnly && asked.startsWith(held + "."));
                if (covers && held.length() > bestLength) {
                    bestLength = held.length();
                    level = rs.getInt(2);
                }
            }
            return level;
        } finally {
            ps.close();
        }
    }
}
