package com.talrarex.CUF.util.extension;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.talrarex.database.DBManagement;

/**
 * Plain SQL of the customer modules over the application's connections (those of DBManagement). Rows are
 * maps from column label to the column's text.
 */
public class InternalDataBase {

    public static Connection connect() throws SQLException {
        return DBManagement.ConnectToDB();
    }

    public static void distconnect(Connection con) throws SQLException {
        DBManagement.CloseConnection(con);
    }

    /** The first row of the query, or an empty map when there is none. */
    public static HashMap<String, String> executeOneResultQuery(Connection con, String sQuery) throws SQLException {
        List<HashMap<String, String>> rows = executeQuery(con, sQuery);
        return rows.isEmpty() ? new HashMap<String, String>() : rows.get(0);
    }

    public static void executeNoResultQuery(Connection con, String sQuery) throws SQLException {
        Statement st = con.createStatement();
        try {
            st.executeUpdate(sQuery);
        } finally {
            st.close();
        }
    }

    public static List<HashMap<String, String>> executeQuery(Connection con, String sQuery) throws SQLException {
        Statement st = con.createStatement();
        try {
            return rows(st.executeQuery(sQuery));
        } finally {
            st.close();
        }
    }

    /** The rows of the result, each a map from column label to the column's text. */
    public static List<HashMap<String, String>> rows(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        List<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
        while (rs.next()) {
            HashMap<String, String> row = new HashMap<String, String>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                row.put(md.getColumnLabel(i), rs.getString(i));
            }
            result.add(row);
        }
        return result;
    }
}
