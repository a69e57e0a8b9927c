package com.valdador.pwfl.workflow.process;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Service;

import com.valdador.pwfl.database.DBUtils;

/** Settings kept for a process type and task type: one value per field (table pm_process_type_data). */
@Service
public class ProcessDataService {

    /** The value of the field, null when none is kept. */
    public String getProcessData(String processType, String taskType, String field) throws SQLException {
        try (Connection c = DBUtils.connectToDB();
             PreparedStatement ps = c.prepareStatement("SELECT value FROM pm_process_type_data WHERE process_type = ?"
                     + " AND task_type = ? AND field = ?")) {
            ps.setString(1, processType);
            ps.setString(2, taskType);
            ps.setString(3, field);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** Keeps the value of the field in place of any earlier one. */
    public void saveProcessData(String processType, String taskType, String field, String value) throws SQLException {
        try (Connection c = DBUtils.connectToDB();
             PreparedStatement delete = c.prepareStatement("DELETE FROM pm_process_type_data WHERE process_type = ?"
                     + " AND task_type = ? AND field = ?");
             PreparedStatement insert = c.prepareStatement("INSERT INTO pm_process_type_data (process_type, task_type,"
                     + " field, value) VALUES (?, ?, ?, ?)")) {
            for (PreparedStatement ps : new PreparedStatement[] {delete, insert}) {
                ps.setString(1, processType);
                ps.setString(2, taskType);
                ps.setString(3, field);
            }
            delete.executeUpdate();
            insert.setString(4, value);
            insert.executeUpdate();
        }
    }
}
