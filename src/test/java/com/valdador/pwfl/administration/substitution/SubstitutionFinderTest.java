/*
 * Builds users, units and substitutions whose dates are whole days after BASE, then checks the
 * Spring bean substitutionFinder by user, by the user's units, from a date, by filters and by
 * overlap with an unsaved substitution. The substitution helper takes the substituted user and
 * then the substitute, as the filter and overlap checks show. Results are compared as id lists in
 * the finder's order, so in the first test the lStartDate ascending sorter sets the expected
 * order. In the second test, sorted() removes the order where the finder's order is not asserted.
 */
package com.valdador.pwfl.administration.substitution;

import static com.talrarex.test.TestOrganisation.position;
import static com.talrarex.test.TestOrganisation.role;
import static com.talrarex.test.TestOrganisation.substitution;
import static com.talrarex.test.TestOrganisation.unit;
import static com.talrarex.test.TestOrganisation.user;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.junit.BeforeClass;
import org.junit.Test;

import com.talrarex.test.TestApplication;
import com.valdador.pwfl.administration.user.search.SimpleHibernateUserFilter;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;

/** U3: the substitution finder of the running application. */
public class SubstitutionFinderTest {

    /**
     * Milliseconds per day; the L suffix keeps sums like BASE + 50 * DAY in long arithmetic.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * Epoch milliseconds of a fixed day at midnight in the JVM's default time zone.
     */
    private static final long BASE = new LocalDate(2030, 1, 1).toDate().getTime();

    @BeforeClass
    public static void startApplication() throws Exception {
        TestApplication.start();
    }

    /**
     * Looked up from the Spring context on every call.
     */
    private static SubstitutionFinder finder() {
        return (SubstitutionFinder) SpringContext.getBean("substitutionFinder");
    }

    @Test
    public void findsSubstitutionsOfAUserAndOfHisUnitsFromADate() throws Exception {
        String key = UUID.randomUUID().toString().substring(0, 8);
        long ended, open, inSubUnit;
        try (Connection db = TestApplication.db()) {
            long boss = user(db, "boss_" + key, "B", "B", true);
            long anna = user(db, "anna_" + key, "A", "A", true);
            long ewa = user(db, "ewa_" + key, "E", "E", true);
            long piotr = user(db, "piotr_" + key, "P", "P", true);
            long unit = unit(db, "Unit " + key, "U" + key, null);
            long subUnit = unit(db, "Sub " + key, "S" + key, unit);
            position(db, "Head", boss, unit, true);
            position(db, "Clerk", anna, subUnit, false);
            // ended has boss substituted by anna, days 0 to 5; open has anna substituted by boss
            // from day 10 with no end. inSubUnit has anna substituted by ewa, days 1 to 20.
            // piotr's substitution involves a user with no position.
            ended = substitution(db, boss, anna, null, null, BASE, BASE + 5 * DAY);
            open = substitution(db, anna, boss, null, null, BASE + 10 * DAY, null);
            inSubUnit = substitution(db, anna, ewa, null, null, BASE + DAY, BASE + 20 * DAY);
            substitution(db, piotr, ewa, null, null, BASE, BASE + 20 * DAY);
        }
        Pagination byStart = new Pagination(0, 10, new Sorter("lStartDate", SortDirection.ASC));

        // from the 6th day the ended one is left out; the open-ended one stays
        assertEquals(Arrays.asList(inSubUnit, open), ids(finder().findAllForUser("anna_" + key, new LocalDate(BASE + 6 * DAY), byStart)));
        assertEquals(Arrays.asList(ended, inSubUnit, open), ids(finder().findAllForUser("anna_" + key, null, byStart)));
        // the boss's own unit only holds himself; with its sub-units also anna's
        assertEquals(Arrays.asList(ended, open), ids(finder().findSubstitutionsForUserOus("boss_" + key, null, false, byStart)));
        assertEquals(Arrays.asList(ended, inSubUnit, open), ids(finder().findSubstitutionsForUserOus("boss_" + key, null, true, byStart)));
        // Only containment is asserted, because findAll also returns rows from other runs.
        List<Long> all = ids(finder().findAll(new LocalDate(BASE + 6 * DAY), new Pagination(null, null, null)));
        assertEquals(Arrays.asList(false, true, true), Arrays.asList(all.contains(ended), all.contains(inSubUnit), all.contains(open)));
        CountedResult<Substitution> bySubstitute = finder().findByFilters(
                new SimpleHibernateUserFilter("substitute.userName", "ewa_" + key), new Pagination(0, 1, new Sorter("substituted.userName", SortDirection.ASC)));
        // getTotal counts both of ewa's substitutions, while the page of size 1 sorted by
        // substituted user name holds only anna's, since "anna_" sorts before "piotr_".
        assertEquals(2, bySubstitute.getTotal());
        assertEquals(Arrays.asList(inSubUnit), ids(bySubstitute));
    }

    @Test
    public void overlappingSubstitutionsOfTheSamePair() throws Exception {
        String key = UUID.randomUUID().toString().substring(0, 8);
        long tenToTwenty, forProcess;
        try (Connection db = TestApplication.db()) {
            long anna = user(db, "anna_" + key, "A", "A", true);
            long ewa = user(db, "ewa_" + key, "E", "E", true);
            // tenToTwenty covers days 10 to 20 with no role or process; forProcess covers days 40
            // to 50 for role r_key of process proc_key.
            tenToTwenty = substitution(db, anna, ewa, null, null, BASE + 10 * DAY, BASE + 20 * DAY);
            forProcess = substitution(db, anna, ewa, role(db, "r_" + key, "pkg", "proc_" + key), "proc_" + key,
                    BASE + 40 * DAY, BASE + 50 * DAY);
        }
        // dates overlapping at the start, at the end, inside, around; and open-ended from before the end
        assertEquals(Arrays.asList(tenToTwenty), ids(overlapped(key, 5, 12L, null)));
        assertEquals(Arrays.asList(tenToTwenty), ids(overlapped(key, 18, 25L, null)));
        assertEquals(Arrays.asList(tenToTwenty), ids(overlapped(key, 12, 15L, null)));
        assertEquals(Arrays.asList(tenToTwenty), ids(overlapped(key, 5, 25L, null)));
        assertEquals(Arrays.asList(tenToTwenty), ids(overlapped(key, 19, null, null)));
        assertEquals(Arrays.asList(), ids(overlapped(key, 21, 30L, null)));
        // a substitution for all processes does not meet one for a single process; one for that process meets both
        assertEquals(Arrays.asList(), ids(overlapped(key, 45, 46L, null)));
        // Days 15 to 45 meet both stored substitutions once the new one names proc_key; sorted()
        // is used because their order is not asserted.
        assertEquals(Arrays.asList(tenToTwenty, forProcess), sorted(ids(overlapped(key, 15, 45L, "proc_" + key))));
    }

    /** The overlaps of a new anna-for-ewa substitution from day start to day finish (role of the process, if any). */
    private static List<Substitution> overlapped(String key, int start, Long finish, String processDefId) {
        // The substitution is never saved; only its fields feed the overlap query.
        Substitution substitution = new Substitution();
        substitution.setSubstituted(FinderFactory.getUserFinder().findByUserName("anna_" + key));
        substitution.setSubstitute(FinderFactory.getUserFinder().findByUserName("ewa_" + key));
        substitution.setStartDate(new LocalDateTime(BASE + start * DAY));
        // A null finish gives an open-ended substitution; otherwise the day count is unboxed and
        // added to BASE.
        substitution.setFinishDate(finish == null ? null : new LocalDateTime(BASE + finish * DAY));
        if (processDefId != null) {
            substitution.setProcessDefId(processDefId);
            // The role is read back from package "pkg" under the same process and role id as the
            // stored substitution.
            substitution.setRole(ServiceFactory.getRoleService().getRole("pkg", processDefId, "r_" + key));
        }
        return finder().findOverlappedSubstitutions(substitution);
    }

    private static List<Long> sorted(List<Long> ids) {
        return new ArrayList<Long>(new TreeSet<Long>(ids));
    }

    private static List<Long> ids(CountedResult<Substitution> result) {
        return ids(result.getData());
    }

    /**
     * Keeps the finder's order and duplicates, unlike sorted.
     */
    private static List<Long> ids(List<Substitution> substitutions) {
        List<Long> ids = new ArrayList<Long>();
        for (Substitution substitution : substitutions) {
            ids.add(substitution.getId());
        }
        return ids;
    }
}
