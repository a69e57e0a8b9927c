package com.talrarex.test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Scanner;

/** Data of the P0050 tests: card index rows and users holding a role; a form POST over HTTP. */
public final class P0050Data {

    private P0050Data() {
    }

    /** A user (login) holding the role roleId through a position of their own. */
    public static void userWithRole(String login, String roleId) throws Exception {
        try (Connection c = TestApplication.db(); Statement s = c.createStatement()) {
            s.executeUpdate("DELETE FROM usertable WHERE userid = '" + login + "'");
            s.executeUpdate("INSERT INTO usertable (userid, passwd, active) VALUES ('" + login + "', 'x', true)");
            s.executeUpdate("INSERT INTO pm_positions (name, user_id) SELECT userid, oid FROM usertable WHERE userid = '"
                    + login + "'");
            s.executeUpdate("INSERT INTO pm_roles (roleid) VALUES ('" + roleId + "')");
            s.executeUpdate("INSERT INTO pm_position_roles (position_id, role_id) SELECT p.id, "
                    + "(SELECT max(id) FROM pm_roles) FROM pm_positions p WHERE p.name = '" + login + "'");
        }
    }

    /** A card row of an index table (pm_idx_ko, pm_idx_d, ...): processid, then column and value pairs. */
    public static void card(String table, String processId, String... columnsAndValues) throws Exception {
        StringBuilder columns = new StringBuilder("processid");
        StringBuilder marks = new StringBuilder("?");
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            columns.append(", ").append(columnsAndValues[i]);
            marks.append(", ?");
        }
        try (Connection c = TestApplication.db()) {
            c.createStatement().executeUpdate("DELETE FROM " + table + " WHERE processid = '" + processId + "'");
            PreparedStatement ps = c.prepareStatement("INSERT INTO " + table + " (" + columns + ") VALUES (" + marks + ")");
            ps.setString(1, processId);
            for (int i = 0; i < columnsAndValues.length; i += 2) {
                ps.setString(i / 2 + 2, columnsAndValues[i + 1]);
            }
            ps.executeUpdate();
        }
    }

    public static String post(String path, String body) throws Exception {
        HttpURLConnection connection = TestApplication.open(path);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").hasNext() ? in.next() : "";
        }
    }
}
