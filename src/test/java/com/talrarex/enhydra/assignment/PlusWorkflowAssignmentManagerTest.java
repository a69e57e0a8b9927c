/*
 * Builds a fixture of u6 users, positions, a unit, the clerk role, a redirection, a substitution
 * and the EMPTY_TASK_USER_NAME parameter. The class setup then copies the assignment_test package
 * and starts one assign_flow process. Every test only reads the assignees of that one process's
 * activities by activity definition id, so the tests share processId and may run in any order.
 * cleanUp removes only the package file and the parameter; the u6 rows stay until the next setup
 * deletes them.
 */
package com.talrarex.enhydra.assignment;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.talrarex.test.TestApplication;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

/**
 * U6: the activities of a process of the test package assignment_test open for the users that the assignment
 * plug-in gives: role members (inactive ones redirected, substitutes added), SET_ASSIGNMENT lists and unit
 * filters, and EMPTY_TASK_USER_NAME when nobody is found.
 */
public class PlusWorkflowAssignmentManagerTest {

    private static File xpdl;
    private static String processId;

    @BeforeClass
    public static void createProcess() throws Exception {
        TestApplication.start();
        xpdl = new File(XpdlPackageManager.XPDL_REPOSITORY_ABSOLUTE_PATH, "assignment_test.xpdl");
        Files.copy(Paths.get("src/test/resources/xpdl/assignment_test.xpdl"), xpdl.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        try (Connection c = TestApplication.db(); Statement s = c.createStatement()) {
            // Rows that point at users, positions or roles are deleted before the rows they point
            // at.
            s.executeUpdate("DELETE FROM pm_substitutions WHERE substituted_id IN (SELECT oid FROM usertable WHERE userid LIKE 'u6%')");
            s.executeUpdate("DELETE FROM pm_position_roles WHERE position_id IN (SELECT id FROM pm_positions WHERE name LIKE 'u6%')");
            s.executeUpdate("DELETE FROM pm_positions WHERE name LIKE 'u6%'");
            s.executeUpdate("DELETE FROM pm_organizational_units WHERE symbol = 'U6X'");
            s.executeUpdate("DELETE FROM pm_roles WHERE packageid = 'assignment_test'");
            s.executeUpdate("DELETE FROM pm_activity_redirections WHERE username LIKE 'u6%'");
            s.executeUpdate("DELETE FROM usertable WHERE userid LIKE 'u6%'");
            // u6i is the only inactive user; u6r, u6s and u6empty get no position below.
            s.executeUpdate("INSERT INTO usertable (userid, passwd, active) VALUES ('u6a', '', true), ('u6b', '', true), "
                    + "('u6i', '', false), ('u6r', '', true), ('u6s', '', true), ('u6c', '', true), ('u6d', '', true), "
                    + "('u6empty', '', true)");
            s.executeUpdate("INSERT INTO pm_organizational_units (name, symbol) VALUES ('U6 unit', 'U6X')");
            s.executeUpdate("INSERT INTO pm_roles (roleid, packageid) VALUES ('clerk', 'assignment_test'), "
                    + "('nobody_role', 'assignment_test')");
            // The CASE has no ELSE, so only u6c's position lies in unit U6X and the others get a
            // null unit.
            s.executeUpdate("INSERT INTO pm_positions (name, user_id, organizational_unit_id) SELECT 'u6 ' || userid, oid, "
                    + "CASE WHEN userid = 'u6c' THEN (SELECT id FROM pm_organizational_units WHERE symbol = 'U6X') END "
                    + "FROM usertable WHERE userid IN ('u6a', 'u6b', 'u6i', 'u6c', 'u6d')");
            // u6a, u6b and the inactive u6i hold the clerk role.
            s.executeUpdate("INSERT INTO pm_position_roles SELECT p.id, r.id FROM pm_positions p, pm_roles r "
                    + "WHERE p.name IN ('u6 u6a', 'u6 u6b', 'u6 u6i') AND r.roleid = 'clerk' AND r.packageid = 'assignment_test'");
            s.executeUpdate("INSERT INTO pm_activity_redirections (username, target_username) VALUES ('u6i', 'u6r')");
            // The start is a minute in the past, in epoch milliseconds, so the substitution of u6a
            // by u6s has begun by the time the process starts.
            s.executeUpdate("INSERT INTO pm_substitutions (substituted_id, substitute_id, startdate) SELECT a.oid, b.oid, "
                    + (System.currentTimeMillis() - 60000) + " FROM usertable a, usertable b WHERE a.userid = 'u6a' AND b.userid = 'u6s'");
            s.executeUpdate("DELETE FROM pm_systemparameters WHERE name = 'EMPTY_TASK_USER_NAME'");
            // u6gone has no user row, and the a_nobody test expects only u6empty.
            s.executeUpdate("INSERT INTO pm_systemparameters (name, value) VALUES ('EMPTY_TASK_USER_NAME', '\"u6empty;u6gone\"')");
        }
        ProcessBuilderDefinition definition = new ProcessBuilderDefinition("assign_flow", "admin", "admin", "assignment_test");
        Map<String, Object> variables = new HashMap<String, Object>();
        // The space, the empty entry and the repeated u6c must all be dropped for a_list to get
        // exactly u6c and u6d.
        variables.put("people", "u6c; u6d;;u6c");
        // The unit filter on a_unit leaves only u6c, the one listed person whose position lies in
        // U6X.
        variables.put("unit", "U6X");
        definition.setVariables(variables);
        processId = ServiceFactory.getProcessService().createProcess(definition);
    }

    @AfterClass
    public static void cleanUp() throws Exception {
        xpdl.delete();
        try (Connection c = TestApplication.db(); Statement s = c.createStatement()) {
            s.executeUpdate("DELETE FROM pm_systemparameters WHERE name = 'EMPTY_TASK_USER_NAME'");
        }
    }

    /**
     * Every statement passed here needs exactly two placeholders, process id first and activity
     * definition id second; each row's first column is collected as text.
     */
    private static List<String> query(String sql, String activityDefinitionId) throws Exception {
        List<String> values = new ArrayList<String>();
        try (Connection c = TestApplication.db(); PreparedStatement s = c.prepareStatement(sql)) {
            s.setString(1, processId);
            s.setString(2, activityDefinitionId);
            try (ResultSet r = s.executeQuery()) {
                while (r.next()) {
                    values.add(r.getString(1));
                }
            }
        }
        return values;
    }

    private static List<String> assignees(String activityDefinitionId) throws Exception {
        // Sorting by resource id lets the checks compare plain lists.
        return query("SELECT s.resourceid FROM assignmentstable s JOIN activities a ON a.oid = s.activity "
                + "WHERE a.processid = ? AND a.activitydefinitionid = ? ORDER BY s.resourceid", activityDefinitionId);
    }

    @Test
    public void roleMembersWithInactiveOnesRedirectedAndSubstitutesAdded() throws Exception {
        // u6i is replaced by its redirection target u6r, and u6s joins as substitute of u6a.
        assertEquals(Arrays.asList("u6a", "u6b", "u6r", "u6s"), assignees("a_role"));
        // Each delegation row reads user>delegate:inactive; the redirection of inactive u6i is
        // flagged true and the substitution false.
        assertEquals(Arrays.asList("u6a>u6s:false", "u6i>u6r:true"), query("SELECT d.userid || '>' || d.delegateduser "
                + "|| ':' || d.inactive FROM pm_delegated_activities d JOIN activities a ON a.id = d.activityid "
                + "WHERE a.processid = ? AND a.activitydefinitionid = ? ORDER BY d.userid", "a_role"));
    }

    @Test
    public void setAssignmentTakesTheUsersOfAVariableAndFiltersThemByUnit() throws Exception {
        assertEquals(Arrays.asList("u6c", "u6d"), assignees("a_list"));
        assertEquals(Arrays.asList("u6c"), assignees("a_unit"));
    }

    @Test
    public void withNobodyFoundTheActivityGoesToTheExistingEmptyTaskUsers() throws Exception {
        assertEquals(Arrays.asList("u6empty"), assignees("a_nobody"));
    }
}
