/*
 * Inserts users, units, positions, roles and groups directly, then checks FinderFactory's user
 * finder by name, unit, group, role, filters with sorting and paging, and a process-level role
 * filter. Inactive users are created next to active ones to show which lookups return them.
 * names() sorts and removes duplicates, while userNames() keeps the finder's order and repeats.
 * Because of this, the paging test and the test of a user in several groups see raw order and
 * repeats.
 */
package com.valdador.pwfl.administration.user;

import static com.talrarex.test.TestOrganisation.group;
import static com.talrarex.test.TestOrganisation.position;
import static com.talrarex.test.TestOrganisation.role;
import static com.talrarex.test.TestOrganisation.unit;
import static com.talrarex.test.TestOrganisation.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

import com.talrarex.test.TestApplication;
import com.valdador.pwfl.administration.structure.role.RoleFilter;
import com.valdador.pwfl.administration.user.search.SimpleHibernateUserFilter;
import com.valdador.pwfl.administration.user.search.UserSorter;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.hibernate.HibernateFilter;
import com.valdador.pwfl.util.FinderFactory;

/** U2: the user finder of the running application. */
public class UserFinderTest {

    @BeforeClass
    public static void startApplication() throws Exception {
        TestApplication.start();
    }

    @Test
    public void findsActiveUsersByNameUnitGroupAndRole() throws Exception {
        String key = UUID.randomUUID().toString().substring(0, 8);
        long role;
        try (Connection db = TestApplication.db()) {
            // anna is active and olek inactive; both share the unit, the role and the group.
            long anna = user(db, "anna_" + key, "Anna", "Nowak", true);
            long olek = user(db, "olek_" + key, "Olek", "Kowal", false);
            long unit = unit(db, "Unit " + key, "U" + key, null);
            role = role(db, "clerk_" + key, "pkg_" + key, null);
            position(db, "Clerk", anna, unit, false, role);
            position(db, "Clerk", olek, unit, false, role);
            group(db, "G" + key, anna, olek);
        }
        UserFinder finder = FinderFactory.getUserFinder();

        assertEquals("Nowak", finder.findByUserName("anna_" + key).getLastName());
        // The one-argument lookup returns null for the inactive user, while the two-argument form
        // with false does return him.
        assertNull(finder.findByUserName("olek_" + key));
        assertEquals("olek_" + key, finder.findByUserName("olek_" + key, false).getUserName());
        // findByOU and findByGroup return only the active user, whereas findUserNamesByGroups,
        // findByRoleId and findByRoles below return both.
        assertEquals(Arrays.asList("anna_" + key), names(finder.findByOU("U" + key)));
        assertEquals(Arrays.asList("anna_" + key), names(finder.findByGroup("G" + key)));
        assertEquals(Arrays.asList("anna_" + key, "olek_" + key), sorted(finder.findUserNamesByGroups(Arrays.asList("G" + key))));
        assertEquals(Arrays.asList("anna_" + key, "olek_" + key), names(finder.findByRoleId(role)));
        // The role filter names role ids and a package, with a null process.
        assertEquals(Arrays.asList("anna_" + key, "olek_" + key), names(finder.findByRoles(Arrays.asList(
                new RoleFilter(Arrays.asList("clerk_" + key), "pkg_" + key, null)))));
    }

    @Test
    public void aUserInSeveralOfTheGroupsIsFoundOnce() throws Exception {
        String key = UUID.randomUUID().toString().substring(0, 8);
        try (Connection db = TestApplication.db()) {
            long anna = user(db, "anna_" + key, "Anna", "Nowak", true);
            group(db, "G" + key, anna);
            group(db, "H" + key, anna);
        }
        // userNames keeps repeats, so a user returned once per group would fail this comparison.
        assertEquals(Arrays.asList("anna_" + key),
                userNames(FinderFactory.getUserFinder().findByGroups(Arrays.asList("G" + key, "H" + key))));
    }

    @Test
    public void filtersSortAndPageActiveOrInactiveUsers() throws Exception {
        String key = UUID.randomUUID().toString().substring(0, 8);
        try (Connection db = TestApplication.db()) {
            long unit = unit(db, "Unit " + key, "U" + key, null);
            // Three active users are inserted out of name order, and Dudek is inactive.
            for (String lastName : new String[] { "Cyran", "Adamek", "Bury" }) {
                position(db, "Clerk", user(db, lastName + "_" + key, "Jan", lastName, true), unit, false);
            }
            position(db, "Clerk", user(db, "Dudek_" + key, "Jan", "Dudek", false), unit, false);
        }
        UserFinder finder = FinderFactory.getUserFinder();
        HibernateFilter inUnit = new SimpleHibernateUserFilter("organizationalUnit.symbol", "U" + key);

        // The total of 3 leaves out the inactive Dudek. Sorting by lastName descending gives
        // Cyran, Bury, Adamek, and the arguments 1, 2 act as offset and page size, so Bury and
        // Adamek are returned.
        CountedResult<User> page = finder.findByFilters(Arrays.asList(inUnit), new UserSorter("lastName", SortDirection.DESC), 1, 2);
        assertEquals(3, page.getTotal());
        assertEquals(Arrays.asList("Bury_" + key, "Adamek_" + key), userNames(page.getData()));

        // Adding a filter on active false returns only the inactive user.
        CountedResult<User> inactive = finder.findByFilters(Arrays.asList(inUnit, new SimpleHibernateUserFilter("active", false)),
                new UserSorter("lastName", SortDirection.ASC), 0, 10);
        assertEquals(1, inactive.getTotal());
        assertEquals(Arrays.asList("Dudek_" + key), userNames(inactive.getData()));
    }

    @Test
    public void roleFilterOfAProcessTakesThePackageRolesItsActivitiesUse() throws Exception {
        String key = UUID.randomUUID().toString().substring(0, 8);
        try (Connection db = TestApplication.db()) {
            long unit = unit(db, "Unit " + key, "U" + key, null);
            // the sample package's process wniosek_urlopowy: performers pracownik and przelozony
            position(db, "A", user(db, "own_" + key, "A", "A", true), unit, false,
                    role(db, "pracownik", "wnioski_urlopowe", "wniosek_urlopowy"));
            position(db, "B", user(db, "used_" + key, "B", "B", true), unit, false,
                    role(db, "przelozony", "wnioski_urlopowe", null));
            position(db, "C", user(db, "unused_" + key, "C", "C", true), unit, false,
                    role(db, "kadry", "wnioski_urlopowe", null));
            position(db, "D", user(db, "other_" + key, "D", "D", true), unit, false,
                    role(db, "pracownik", "wnioski_urlopowe", "other_process"));
        }
        // With null role ids, the filter is expected to return own_ (pracownik of this process)
        // and used_ (przelozony with no process), but not unused_ (kadry) or other_ (pracownik of
        // other_process).
        List<String> found = names(FinderFactory.getUserFinder().findByRoles(Collections.singletonList(
                new RoleFilter(null, "wnioski_urlopowe", "wniosek_urlopowy"))));

        // Users from earlier runs also match the package filter, so only names carrying this run's
        // key are kept; names() has already sorted them.
        List<String> mine = new ArrayList<String>();
        for (String name : found) {
            if (name.endsWith("_" + key)) {
                mine.add(name);
            }
        }
        assertEquals(Arrays.asList("own_" + key, "used_" + key), mine);
    }

    private static List<String> userNames(List<User> users) {
        List<String> names = new ArrayList<String>();
        for (User user : users) {
            names.add(user.getUserName());
        }
        return names;
    }

    private static List<String> names(List<User> users) {
        return sorted(userNames(users));
    }

    /**
     * A TreeSet sorts and drops repeats, so the order no longer depends on the finder.
     */
    private static List<String> sorted(List<String> names) {
        return new ArrayList<String>(new TreeSet<String>(names));
    }
}
