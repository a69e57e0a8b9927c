package com.talrarex.database;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import com.valdador.pwfl.database.DBUtils;

/** The platform's plain JDBC reads and writes of its own tables. */
public class DBManagement {
    private static final Logger log = Logger.getLogger(DBManagement.class);

    public static Connection ConnectToDB() throws SQLException {
        return DBUtils.connectToDB();
    }

    public static void CloseConnection(Connection connection) {
        DBUtils.closeConnection(connection);
    }
}
