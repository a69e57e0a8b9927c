package com.talrarex.CUF.util.extension;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;

/**
 * Process and activity contexts (the variables of a process and of its activity) as the engine keeps
 * them in its tables processdata and activitydata: a value in the column of its kind (text, whole
 * number, decimal number, yes/no). An activity's context is its process's context with the activity's own
 * values over it.
 */
public class SharkClientFunctions {

	public static Map<String, Object> getProcessContextMap(String processId) throws Exception {
		SharkTransaction st = Shark.getInstance().createTransaction();
		try {
			return getProcessContextMap(st, processId);
		} finally {
			st.release();
		}
	}

	public static Map<String, Object> getProcessContextMap(SharkTransaction st, String processId) throws Exception {
		Map<String, Object> context = new HashMap<String, Object>();
		read(st.getConnection(), "SELECT d.* FROM processdata d JOIN processes p ON p.oid = d.process WHERE p.id = ?",
				processId, context);
		return context;
	}

	public static Map<String, Object> getActivityContextMap(SharkTransaction st, String processId, String activityId)
			throws Exception {
		Map<String, Object> context = getProcessContextMap(st, processId);
		read(st.getConnection(), "SELECT d.* FROM activitydata d JOIN activities a ON a.oid = d.activity WHERE a.id = ?",
				activityId, context);
		return context;
	}

	public static boolean setProcessContextMap(SharkTransaction st, String processId, Map<String, Object> context)
			throws Exception {
		write(st.getConnection(), "processdata", "process", "processes", processId, context);
		return true;
	}

	public static boolean setActivityContextMap(SharkTransaction st, String processId, String activityId,
			Map<String, Object> context) throws Exception {
		write(st.getConnection(), "activitydata", "activity", "activities", activityId, context);
		return true;
	}

	private static void read(Connection connection, String query, String id, Map<String, Object> context)
			throws SQLException {
		PreparedStatement statement = connection.prepareStatement(query);
		try {
			statement.setString(1, id);
			ResultSet result = statement.executeQuery();
			while (result.next()) {
				Object value = result.getString("variablevaluevchar");
				if (value == null) {
					value = result.getObject("variablevaluelong");
				}
				if (value == null) {
					value = result.getObject("variablevaluedbl");
				}
				if (value == null) {
					value = result.getObject("variablevaluebool");
				}
				context.put(result.getString("variabledefinitionid"), value);
			}
		} finally {
			statement.close();
		}
	}

	private static void write(Connection connection, String table, String ownerColumn, String ownerTable,
			String ownerId, Map<String, Object> context) throws SQLException {
		String columns = "variablevaluevchar = ?, variablevaluelong = ?, variablevaluedbl = ?, variablevaluebool = ?";
		PreparedStatement update = connection.prepareStatement("UPDATE " + table + " SET " + columns + " WHERE "
				+ ownerColumn + " = (SELECT oid FROM " + ownerTable + " WHERE id = ?) AND variabledefinitionid = ?");
		PreparedStatement insert = connection.prepareStatement("INSERT INTO " + table + " (" + ownerColumn
				+ ", variabledefinitionid, variablevaluevchar, variablevaluelong, variablevaluedbl, variablevaluebool) "
				+ "SELECT oid, ?, ?, ?, ?, ? FROM " + ownerTable + " WHERE id = ?");
		try {
			for (Map.Entry<String, Object> entry : context.entrySet()) {
				setValue(update, 1, entry.getValue());
				update.setString(5, ownerId);
				update.setString(6, entry.getKey());
				if (update.executeUpdate() == 0) {
					insert.setString(1, entry.getKey());
					setValue(insert, 2, entry.getValue());
					insert.setString(6, ownerId);
					insert.executeUpdate();
				}
			}
		} finally {
			update.close();
			insert.close();
		}
	}

	/** The value into the column of its kind (four parameters from the first), the other three null. */
	private static void setValue(PreparedStatement statement, int first, Object value) throws SQLException {
		statement.setNull(first, Types.VARCHAR);
		statement.setNull(first + 1, Types.BIGINT);
		statement.setNull(first + 2, Types.DOUBLE);
		statement.setNull(first + 3, Types.BOOLEAN);
		if (value instanceof Long || value instanceof Integer) {
			statement.setLong(first + 1, ((Number) value).longValue());
		} else if (value instanceof Date) {
			statement.setLong(first + 1, ((Date) value).getTime());
		} else if (value instanceof Number) {
			statement.setDouble(first + 2, ((Number) value).doubleValue());
		} else if (value instanceof Boolean) {
			statement.setBoolean(first + 3, (Boolean) value);
		} else if (value != null) {
			statement.setString(first, value.toString());
		}
	}
}
