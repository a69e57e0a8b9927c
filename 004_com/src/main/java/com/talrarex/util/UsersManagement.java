package com.talrarex.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.SortedMap;
import java.util.TreeMap;

import com.talrarex.database.DBManagement;

/** The engine's users (dbo.usertable). */
public class UsersManagement {

    /** Login to "first name last name" of every user; with onlyActive, of the active users only. */
    public static SortedMap<String, String> getAllUserIdRealNamePairs(boolean onlyActive) throws SQLException {
        SortedMap<String, String> pairs = new TreeMap<String, String>();
        Connection connection = DBManagement.ConnectToDB();
        try {
            PreparedStatement statement = connection.prepareStatement("SELECT userid, firstname, lastname FROM "
                    + "usertable WHERE active OR NOT ?");
            statement.setBoolean(1, onlyActive);
            ResultSet result = statement.executeQuery();
            while (result.next()) {
                String first = result.getString("firstname");
                String last = result.getString("lastname");
                pairs.put(result.getString("userid"),
                        ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim());
            }
        } finally {
            DBManagement.CloseConnection(connection);
        }
        return pairs;
    }
}
