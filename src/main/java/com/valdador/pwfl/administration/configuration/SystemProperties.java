/*
 * Each call opens its own connection, looks the parameter up by its enum constant's name, and
 * closes the connection in finally. An SQLException becomes an IllegalStateException.
 */
package com.valdador.pwfl.administration.configuration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.valdador.pwfl.database.DBUtils;

/** Reads system parameters: the table's value where a row names the parameter, else its default. */
public class SystemProperties {

    public static String getString(DefinedSystemParameter parameter) {
        Connection connection = null;
        try {
            connection = DBUtils.connectToDB();
            try (PreparedStatement statement = connection
                    .prepareStatement("SELECT value FROM pm_systemparameters WHERE name = ?")) {
                statement.setString(1, parameter.name());
                try (ResultSet result = statement.executeQuery()) {
                    // Only the first matching row counts, and a row whose value is NULL returns
                    // null rather than the default.
                    return result.next() ? result.getString(1) : parameter.getDefaultValue();
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read system parameter " + parameter, e);
        } finally {
            DBUtils.closeConnection(connection);
        }
    }

    public static Boolean getBoolean(DefinedSystemParameter parameter) {
        // Boolean.valueOf gives false for anything but "true" in any case, null included.
        return Boolean.valueOf(getString(parameter));
    }

    public static Long getLong(DefinedSystemParameter parameter) {
        // Long.valueOf throws NumberFormatException for empty, null or non-numeric text.
        return Long.valueOf(getString(parameter));
    }
}
