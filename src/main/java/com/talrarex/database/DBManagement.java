/*
 * Reads and writes the platform's own tables with plain JDBC and turns each row into one of this
 * package's small row classes. Each public method gets its own connection from ConnectToDB and
 * hands it to CloseConnection in a finally block, so no connection is shared between calls and
 * each call succeeds or fails on its own. Ids arrive as strings and are parsed to longs before
 * binding, so a non-numeric id fails before any query runs. UpdateIndeciesToDB calls getIndex once
 * for each value it writes, and each of those calls asks ConnectToDB for another connection while
 * the update's own connection is still open.
 */
package com.talrarex.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import org.apache.log4j.Logger;

import com.valdador.pwfl.database.DBUtils;
import com.talrarex.util.SharkFunctions;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.xpdl.elements.DataField;

/** The platform's plain JDBC reads and writes of its own tables. */
public class DBManagement {
    private static final Logger log = Logger.getLogger(DBManagement.class);

    /**
     * Delegates to DBUtils; each method here pairs one call of this with one CloseConnection call
     * in a finally block.
     */
    public static Connection ConnectToDB() throws SQLException {
        return DBUtils.connectToDB();
    }

    /**
     * Called from finally blocks, and in getMaxOrderDocClass, readIndex, UpdateIndeciesToDB,
     * getNextSequenceValue and GetAllUserSearchViewsForUserWithType it receives null when
     * ConnectToDB itself threw.
     */
    public static void CloseConnection(Connection connection) {
        DBUtils.closeConnection(connection);
    }

    /** The notification definition of the given id, or null when there is none. */
    public NotificationDefTable getNotificationDefById(String notificationDefId) throws SQLException {
        Connection connection = ConnectToDB();
        try {
            PreparedStatement ps = connection.prepareStatement("SELECT id, name, subject, templatepath, conditiontype, "
                    + "conditionvarname, conditionval, recipientperformer FROM pm_notificationdef WHERE id = ?");
            // Long.parseLong throws NumberFormatException for a null or non-numeric id; the
            // finally block still closes the connection.
            ps.setLong(1, Long.parseLong(notificationDefId));
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                return null;
            }
            // recipientperformer is read with getObject and cast, so an SQL NULL stays null
            // instead of becoming false as getBoolean would give.
            return new NotificationDefTable(rs.getLong("id"), rs.getString("name"), rs.getString("subject"),
                    rs.getString("templatepath"), rs.getString("conditiontype"), rs.getString("conditionvarname"),
                    rs.getString("conditionval"), (Boolean) rs.getObject("recipientperformer"));
        } finally {
            CloseConnection(connection);
        }
    }

    /** The process definition activities that the notification watches, in the order they were added. */
    public ArrayList<NotificationProcActTable> getNotificationProcActByNotificationDefId(String notificationDefId)
            throws SQLException {
        Connection connection = ConnectToDB();
        try {
            PreparedStatement ps = connection.prepareStatement("SELECT id, processdefid, activitydefid "
                    + "FROM pm_notificationprocact WHERE notificationdefid = ? ORDER BY id");
            ps.setLong(1, Long.parseLong(notificationDefId));
            ResultSet rs = ps.executeQuery();
            // An unknown definition id gives an empty list, never null.
            ArrayList<NotificationProcActTable> result = new ArrayList<NotificationProcActTable>();
            while (rs.next()) {
                result.add(new NotificationProcActTable(rs.getLong("id"), rs.getString("processdefid"),
                        rs.getString("activitydefid")));
            }
            return result;
        } finally {
            CloseConnection(connection);
        }
    }

    /** The recipients of the notification, in the order they were added. */
    public ArrayList<NotificationRecipientTable> getNotificationRecipientByNotificationDefId(String notificationDefId)
            throws SQLException {
        Connection connection = ConnectToDB();
        try {
            PreparedStatement ps = connection.prepareStatement("SELECT id, recipienttype, recipientval, "
                    + "recipientexcluded FROM pm_notificationrecipient WHERE notificationdefid = ? ORDER BY id");
            ps.setLong(1, Long.parseLong(notificationDefId));
            ResultSet rs = ps.executeQuery();
            // As with the activities, no matching rows give an empty list rather than null.
            ArrayList<NotificationRecipientTable> result = new ArrayList<NotificationRecipientTable>();
            while (rs.next()) {
                result.add(new NotificationRecipientTable(rs.getLong("id"), rs.getString("recipienttype"),
                        rs.getString("recipientval"), rs.getString("recipientexcluded")));
            }
            return result;
        } finally {
            CloseConnection(connection);
        }
    }

    /** Every document class, in the order of their order ids. */
    public ArrayList<DocClassTable> GetAllDocClasses() throws SQLException {
        ArrayList<DocClassTable> docClasses = new ArrayList<DocClassTable>();
        Connection connection = ConnectToDB();
        // Try-with-resources closes the result set and statement before the finally block closes
        // the connection; ties in order_id are broken by id, so the order is stable.
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT id, expiration, expiration_type FROM pm_docclass ORDER BY order_id, id");
                ResultSet result = statement.executeQuery()) {
            while (result.next()) {
                docClasses.add(new DocClassTable(result.getLong("id"), result.getString("expiration"),
                        result.getString("expiration_type")));
            }
        } finally {
            CloseConnection(connection);
        }
        return docClasses;
    }

    /** The highest order id of the document classes, null when there is none. */
    public Long getMaxOrderDocClass() {
        // Starts as null so that the finally block can still run when ConnectToDB throws.
        Connection connection = null;
        try {
            connection = ConnectToDB();
            try (PreparedStatement statement = connection.prepareStatement("SELECT max(order_id) FROM pm_docclass");
                    ResultSet result = statement.executeQuery()) {
                // An aggregate without GROUP BY returns exactly one row, so next() is not checked;
                // on an empty table that row holds NULL.
                result.next();
                // getLong turns NULL into 0, so wasNull is what tells an empty table (null) apart
                // from a real maximum of 0.
                long max = result.getLong(1);
                return result.wasNull() ? null : max;
            }
        } catch (SQLException e) {
            // The checked SQLException is wrapped, so callers need not declare it.
            throw new IllegalStateException("Cannot read the document classes' order", e);
        } finally {
            CloseConnection(connection);
        }
    }

    /** The value the sequence last gave, 0 when it has given none since it was created or reset. */
    public static long getCurrentSequenceValue(String sequenceName) throws SQLException {
        Connection connection = ConnectToDB();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT last_value FROM pg_sequences WHERE schemaname = current_schema() AND sequencename = ?")) {
            statement.setString(1, sequenceName);
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) {
                    throw new SQLException("No sequence " + sequenceName);
                }
                return result.getLong(1);
            }
        } finally {
            CloseConnection(connection);
        }
    }

    /** Starts the sequence again: its next value is 1. */
    public static void resetSequenceValue(String sequenceName) throws SQLException {
        Connection connection = ConnectToDB();
        // setval with is_called set to false makes the next nextval return the value 1 itself, not
        // 2; the name is cast to regclass, so an unknown sequence fails with an SQLException.
        try (PreparedStatement statement = connection.prepareStatement("SELECT setval(CAST(? AS regclass), 1, false)")) {
            statement.setString(1, sequenceName);
            // setval returns a row, so the query is run with executeQuery and its result set is
            // closed at once.
            statement.executeQuery().close();
        } finally {
            CloseConnection(connection);
        }
        // Logged only after the connection is closed, and only when no exception was thrown.
        log.debug("Sequence " + sequenceName + " reset");
    }

    /** The index of that id, null when there is none. */
    public static IndexTable getIndex(String indexId) {
        // Long.valueOf makes the parameter a Long, which readIndex binds with setObject; a
        // non-numeric id throws NumberFormatException here, before any connection is opened.
        return readIndex("SELECT id, name, type FROM pm_docclass_index WHERE id = ?",
                Long.valueOf(indexId));
    }

    /** The index of that name in the document class, null when the class has none. */
    public IndexTable getIndexByNameInDocClass(String docClassId, String indexName) {
        // The class id is bound as a Long and the name as text; when several rows match, only the
        // first is used.
        return readIndex("SELECT id, name, type FROM pm_docclass_index WHERE docclass_id = ? AND name = ?",
                Long.valueOf(docClassId), indexName);
    }

    /**
     * Shared by both index lookups. It binds each value at position i + 1 with setObject, so the
     * values must come in the order of the query's ? marks, and it maps only the first row.
     */
    private static IndexTable readIndex(String query, Object... values) {
        Connection connection = null;
        try {
            connection = ConnectToDB();
            PreparedStatement statement = connection.prepareStatement(query);
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? new IndexTable(result.getLong("id"), result.getString("name"),
                        result.getString("type")) : null;
            }
        } catch (SQLException e) {
            // Wrapped as an unchecked exception, so getIndex and getIndexByNameInDocClass declare
            // no SQLException.
            throw new IllegalStateException("Cannot read the index", e);
        } finally {
            CloseConnection(connection);
        }
    }

    /**
     * Writes the values (by index id) into the document's row of the class's index table; a value is taken as
     * the index's type (integer, float, date yyyy-MM-dd, else text). False when it could not be written.
     */
    public static boolean UpdateIndeciesToDB(HashMap<String, Object> indexIdToValue, String docClassId,
            String documentId) {
        // With nothing to write, no connection is opened; an UPDATE with an empty SET list would
        // not be valid SQL.
        if (indexIdToValue.isEmpty()) {
            return true;
        }
        Connection connection = null;
        try {
            connection = ConnectToDB();
            // The key order is fixed once in this list, so the column names built below and the
            // values bound afterwards line up by position.
            List<String> ids = new ArrayList<String>(indexIdToValue.keySet());
            // Table and column names cannot be bound as parameters, so they are built from the
            // ids, each passed through Long.valueOf. For example, class "7" and index "12" give
            // UPDATE pm_idx0007 SET idx00012 = ? WHERE id = ?, and "07" would give the same name
            // as "7".
            StringBuilder update = new StringBuilder("UPDATE pm_idx000" + Long.valueOf(docClassId) + " SET ");
            for (int i = 0; i < ids.size(); i++) {
                update.append(i > 0 ? ", " : "").append("idx000").append(Long.valueOf(ids.get(i))).append(" = ?");
            }
            try (PreparedStatement statement = connection.prepareStatement(update + " WHERE id = ?")) {
                for (int i = 0; i < ids.size(); i++) {
                    Object value = indexIdToValue.get(ids.get(i));
                    // Each type lookup uses its own connection; for an unknown index id getIndex
                    // returns null, and the resulting NullPointerException is caught below and
                    // reported as false.
                    String type = getIndex(ids.get(i)).getIndexType();
                    // A null or blank value clears the column, whatever the index type.
                    if (value == null || StringUtils.isBlank(value.toString())) {
                        statement.setObject(i + 1, null);
                    } else if ("integer".equalsIgnoreCase(type)) {
                        statement.setLong(i + 1, Long.parseLong(value.toString().trim()));
                    } else if ("float".equalsIgnoreCase(type)) {
                        // A decimal comma is accepted: "3,5" becomes 3.5.
                        statement.setDouble(i + 1, Double.parseDouble(value.toString().trim().replace(",", ".")));
                    } else if ("date".equalsIgnoreCase(type)) {
                        // A java.util.Date keeps its instant; any other value must be text in
                        // yyyy-MM-dd form, or java.sql.Date.valueOf throws
                        // IllegalArgumentException.
                        statement.setDate(i + 1, value instanceof java.util.Date
                                ? new java.sql.Date(((java.util.Date) value).getTime())
                                : java.sql.Date.valueOf(value.toString().trim()));
                    } else {
                        // Any other type, string and list included, is stored as the value's text.
                        statement.setString(i + 1, value.toString());
                    }
                }
                // The document id binds to the marker after the last column, at position
                // ids.size() + 1.
                statement.setLong(ids.size() + 1, Long.parseLong(documentId));
                // True only when exactly one row changed, so a document with no row in the index
                // table gives false.
                return statement.executeUpdate() == 1;
            }
        } catch (SQLException | RuntimeException e) {
            log.error("Nie mozna zapisac indeksow dokumentu " + documentId + " klasy " + docClassId + ": "
                    + e.getMessage(), e);
            return false;
        } finally {
            CloseConnection(connection);
        }
    }

    /** The document class of the given name (id, expiration), null when there is none. */
    public DocClassTable getDocClassByName(String name) throws SQLException {
        Connection connection = ConnectToDB();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT id, expiration, expiration_type FROM pm_docclass WHERE name = ?")) {
            statement.setString(1, name);
            ResultSet result = statement.executeQuery();
            return result.next() ? new DocClassTable(result.getLong("id"), result.getString("expiration"),
                    result.getString("expiration_type")) : null;
        } finally {
            CloseConnection(connection);
        }
    }

    /** The actions of the document class, in the order they were added. */
    public static ArrayList<ActionTable> GetAllActions(String docClassId) throws SQLException {
        ArrayList<ActionTable> actions = new ArrayList<ActionTable>();
        Connection connection = ConnectToDB();
        try (PreparedStatement statement = connection.prepareStatement("SELECT action_source, action_type, "
                + "action_value, action_value2 FROM pm_docclass_actions WHERE docclass_id = ? ORDER BY id")) {
            // A non-numeric class id throws NumberFormatException before the query runs; the
            // connection is still closed.
            statement.setLong(1, Long.parseLong(docClassId));
            ResultSet result = statement.executeQuery();
            while (result.next()) {
                actions.add(new ActionTable(result.getString("action_source"), result.getString("action_type"),
                        result.getString("action_value"), result.getString("action_value2")));
            }
        } finally {
            CloseConnection(connection);
        }
        return actions;
    }

    /** The document template of the given name, null when there is none. */
    public DocumentTemplateTable getDocumentTemplateByName(String name) throws SQLException {
        Connection connection = ConnectToDB();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT template_path FROM pm_document_templates WHERE name = ?")) {
            statement.setString(1, name);
            ResultSet result = statement.executeQuery();
            // Only the path column is read; when several templates share the name, the first row
            // wins.
            return result.next() ? new DocumentTemplateTable(result.getString("template_path")) : null;
        } finally {
            CloseConnection(connection);
        }
    }

    /** The next value of the sequence, which is created at its first use; -1 when the database fails. */
    public static long getNextSequenceValue(String sequenceName) {
        Connection connection = null;
        try {
            connection = ConnectToDB();
            PreparedStatement statement = connection.prepareStatement("SELECT pm_nextval(?)");
            statement.setString(1, sequenceName);
            ResultSet result = statement.executeQuery();
            // next() is not checked; the code relies on pm_nextval returning a row.
            result.next();
            return result.getLong(1);
        } catch (SQLException e) {
            // The failure is logged and not thrown, so callers must test for -1 themselves.
            log.error(e.getMessage(), e);
            return -1;
        } finally {
            CloseConnection(connection);
        }
    }

    /**
     * Writes the process's variables into the index table of its type, pm_idx_<process definition id>: one row
     * per process (processid) with a text column per variable of the definition. The table and missing columns
     * are created.
     */
    public void SaveVariableValuesToDB(SharkTransaction st, org.enhydra.shark.xpdl.elements.Package pkg,
            WfProcess process, Map<String, Object> variables) throws Exception {
        // The engine key of the process identifies its row, and the definition id names the table
        // and decides which variables become columns.
        String processId = process.key(st);
        String processDefId = SharkFunctions.getProcessDefId(st, processId);
        // Table and column names are lower-cased here and double-quoted in the SQL below, so
        // PostgreSQL uses exactly this lower-case text.
        String table = "pm_idx_" + processDefId.toLowerCase();
        List<String> columns = new ArrayList<String>();
        // Columns come from every variable the definition declares, not from the map passed in. A
        // map key with no declared variable is ignored, and a declared variable missing from the
        // map is stored as null.
        for (Object field : pkg.getWorkflowProcess(processDefId)
                .getAllVariables().values()) {
            columns.add(((DataField) field).getId().toLowerCase());
        }
        Connection connection = ConnectToDB();
        try {
            // pm_idx_prepare receives the table name and the column list as a text array; it runs
            // first because the DELETE and INSERT need the table and its columns to exist.
            PreparedStatement ddl = connection.prepareStatement("SELECT pm_idx_prepare(?, ?)");
            ddl.setString(1, table);
            ddl.setArray(2, connection.createArrayOf("text", columns.toArray()));
            ddl.execute();
            // Deleting and then inserting replaces the process's row. Both run on this connection,
            // so whether they form one transaction depends on the auto-commit mode of the
            // connection ConnectToDB returns.
            PreparedStatement delete = connection.prepareStatement("DELETE FROM \"" + table + "\" WHERE processid = ?");
            delete.setString(1, processId);
            delete.executeUpdate();
            // The column list and the ? marks grow together, one of each per variable after
            // processid. For example, variables a and b give (processid, "a", "b") VALUES (?, ?,
            // ?).
            StringBuilder names = new StringBuilder("processid");
            StringBuilder marks = new StringBuilder("?");
            for (String column : columns) {
                names.append(", \"").append(column).append('"');
                marks.append(", ?");
            }
            PreparedStatement insert = connection.prepareStatement(
                    "INSERT INTO \"" + table + "\" (" + names + ") VALUES (" + marks + ")");
            insert.setString(1, processId);
            // Variable ids are matched to columns without regard to case by lower-casing the keys;
            // when two keys differ only in case, the one iterated last wins.
            Map<String, Object> byLowerCase = new HashMap<String, Object>();
            for (Map.Entry<String, Object> variable : variables.entrySet()) {
                byLowerCase.put(variable.getKey().toLowerCase(), variable.getValue());
            }
            for (int i = 0; i < columns.size(); i++) {
                Object value = byLowerCase.get(columns.get(i));
                // Values start at position 2 because position 1 holds the process id; every value
                // is stored as its toString text.
                insert.setString(i + 2, value == null ? null : value.toString());
            }
            insert.executeUpdate();
        } finally {
            CloseConnection(connection);
        }
    }

    /** The search views of the given type ("public" ones of anyone, "private" ones of the user); a mutable list. */
    public List<UserSearchViewTable> GetAllUserSearchViewsForUserWithType(String userName, String type) {
        // Created before the query, so a failed read still returns a list (empty or partial),
        // never null.
        List<UserSearchViewTable> views = new ArrayList<UserSearchViewTable>();
        Connection connection = null;
        try {
            connection = ConnectToDB();
            PreparedStatement ps = connection.prepareStatement("SELECT id, name, type, processdefinitionid FROM "
                    + "pm_usersearchviews WHERE type = ? AND (type = 'public' OR username = ?) ORDER BY id");
            ps.setString(1, type);
            ps.setString(2, userName);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                views.add(new UserSearchViewTable(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4)));
            }
        } catch (SQLException e) {
            // Errors are logged and swallowed, so an empty list can mean either no views or a
            // failed read.
            log.error("Cannot read the search views of " + userName, e);
        } finally {
            CloseConnection(connection);
        }
        return views;
    }
}
