/*
 * Inserts rows of the organisation model through the caller's connection and returns their
 * generated keys, so tests can link users, units, positions, roles, groups and substitutions by
 * key. Every helper goes through insert, which appends a RETURNING clause and reads the one
 * generated key. position and group then add link rows using the key they got.
 */
package com.talrarex.test;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

/** Rows of the organisation model (users, units, positions, roles, groups, substitutions) that a test makes. */
public final class TestOrganisation {

    private TestOrganisation() {
    }

    /** Inserts a row and gives its key: oid in the engine's tables (schema dbo), else id. */
    public static long insert(Connection db, String sql, Object... values) throws Exception {
        // The table is the third whitespace-separated word with a leading dbo. removed, so the SQL
        // must start with "INSERT INTO table". For example, "INSERT INTO dbo.usertable (...)"
        // gives usertable and so returns oid, while "INSERT INTO pm_groups (name)" gives pm_groups
        // and so returns id.
        String table = sql.split("\\s+")[2].replace("dbo.", "");
        boolean engine = Arrays.asList("usertable", "processdefinitions", "processes", "activities").contains(table);
        PreparedStatement ps = db.prepareStatement(sql + " RETURNING " + (engine ? "oid" : "id"));
        for (int i = 0; i < values.length; i++) {
            ps.setObject(i + 1, values[i]);
        }
        ResultSet rs = ps.executeQuery();
        // The single inserted row comes back as the query's result, and its first column is the
        // key.
        rs.next();
        return rs.getLong(1);
    }

    public static long user(Connection db, String userName, String firstName, String lastName, boolean active)
            throws Exception {
        // The mail address is always the login followed by @localhost, which is what the
        // notification tests compare recipients with.
        return insert(db, "INSERT INTO dbo.usertable (userid, firstname, lastname, email, active) VALUES (?, ?, ?, ?, ?)",
                userName, firstName, lastName, userName + "@localhost", active);
    }

    /**
     * parent is boxed so that a unit without a parent can be made with null.
     */
    public static long unit(Connection db, String name, String symbol, Long parent) throws Exception {
        return insert(db, "INSERT INTO pm_organizational_units (name, symbol, parent_id) VALUES (?, ?, ?)", name, symbol,
                parent);
    }

    /** A position of the user in the unit, with the given roles; the unit's director's when director is set. */
    public static long position(Connection db, String name, long user, long unit, boolean director, long... roles)
            throws Exception {
        long position = insert(db, "INSERT INTO pm_positions (name, user_id, organizational_unit_id) VALUES (?, ?, ?)",
                name, user, unit);
        // Marking the position as director points the unit's director_position_id at it and
        // replaces any director set before.
        if (director) {
            PreparedStatement ps = db.prepareStatement("UPDATE pm_organizational_units SET director_position_id = ? WHERE id = ?");
            ps.setLong(1, position);
            ps.setLong(2, unit);
            ps.executeUpdate();
        }
        // Each role id gets one link row, and with no roles given the position gets none.
        for (long role : roles) {
            PreparedStatement ps = db.prepareStatement("INSERT INTO pm_position_roles (position_id, role_id) VALUES (?, ?)");
            ps.setLong(1, position);
            ps.setLong(2, role);
            ps.executeUpdate();
        }
        return position;
    }

    public static long role(Connection db, String roleId, String packageId, String processDefId) throws Exception {
        return insert(db, "INSERT INTO pm_roles (roleid, packageid, processdefid) VALUES (?, ?, ?)", roleId, packageId,
                processDefId);
    }

    /** A group of the given users. */
    public static long group(Connection db, String name, long... users) throws Exception {
        long group = insert(db, "INSERT INTO pm_groups (name) VALUES (?)", name);
        // Each user id given becomes a member through its own pm_user_groups row.
        for (long user : users) {
            PreparedStatement ps = db.prepareStatement("INSERT INTO pm_user_groups (user_id, group_id) VALUES (?, ?)");
            ps.setLong(1, user);
            ps.setLong(2, group);
            ps.executeUpdate();
        }
        return group;
    }

    /**
     * role and finishDate are boxed so that a caller can pass null for them; the other values are
     * always set.
     */
    public static long substitution(Connection db, long substituted, long substitute, Long role, String processDefId,
            long startDate, Long finishDate) throws Exception {
        return insert(db, "INSERT INTO pm_substitutions (substituted_id, substitute_id, role_id, processdefid, startdate, "
                + "finishdate) VALUES (?, ?, ?, ?, ?, ?)", substituted, substitute, role, processDefId, startDate, finishDate);
    }
}
