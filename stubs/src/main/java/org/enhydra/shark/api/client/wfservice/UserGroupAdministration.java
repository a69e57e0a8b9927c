/*
 * Stand-in for Enhydra Shark's org.enhydra.shark.api.client.wfservice.UserGroupAdministration (the engine is not
 * served): the engine's users, as rows of its user table. Only the members the project calls.
 */
package org.enhydra.shark.api.client.wfservice;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.valdador.pwfl.database.DBUtils;

public class UserGroupAdministration {

    /** Whether the engine's user table holds the user (name matched without regard to case). */
    public boolean doesUserExist(String username) {
        Connection connection = null;
        try {
            connection = DBUtils.connectToDB();
            try (PreparedStatement statement = connection
                    .prepareStatement("SELECT 1 FROM usertable WHERE lower(userid) = lower(?)")) {
                statement.setString(1, username);
                try (ResultSet result = statement.executeQuery()) {
                    return result.next();
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read the user table", e);
        } finally {
            DBUtils.closeConnection(connection);
        }
    }
}
