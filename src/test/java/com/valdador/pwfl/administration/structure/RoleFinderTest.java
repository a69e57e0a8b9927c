/*
 * Inserts a unit, a user, positions and roles directly, then checks the Spring bean roleFinder by
 * position, user name, activity and process. Ids go through ids(), which sorts and removes
 * duplicates, so neither the finder's order nor repeats affect the comparisons. The activity and
 * process checks need the sample package wnioski_urlopowe, with its process wniosek_urlopowy, to
 * be present in the running application.
 */
package com.valdador.pwfl.administration.structure;

import static com.talrarex.test.TestOrganisation.position;
import static com.talrarex.test.TestOrganisation.role;
import static com.talrarex.test.TestOrganisation.unit;
import static com.talrarex.test.TestOrganisation.user;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

import com.talrarex.test.TestApplication;
import com.valdador.pwfl.util.SpringContext;

/** U4: the role finder of the running application, over the sample package wnioski_urlopowe. */
public class RoleFinderTest {

    @BeforeClass
    public static void startApplication() throws Exception {
        TestApplication.start();
    }

    @Test
    public void findsRolesByPositionUserActivityAndProcess() throws Exception {
        String key = UUID.randomUUID().toString().substring(0, 8);
        long clerk, auditor, employee, superior, hr, otherPackage;
        long position;
        try (Connection db = TestApplication.db()) {
            long unit = unit(db, "Unit " + key, "U" + key, null);
            long anna = user(db, "anna_" + key, "A", "A", true);
            clerk = role(db, "clerk_" + key, "pkg_" + key, null);
            auditor = role(db, "auditor_" + key, "pkg_" + key, null);
            // Keeps the id of the Clerk position only, which carries the single role clerk; the
            // Auditor position exists to give the user a second role.
            position = position(db, "Clerk", anna, unit, false, clerk);
            position(db, "Auditor", anna, unit, false, auditor);
            // the process wniosek_urlopowy: pracownik and przelozony perform its activities, kadry none
            employee = role(db, "pracownik", "wnioski_urlopowe", "wniosek_urlopowy");
            superior = role(db, "przelozony", "wnioski_urlopowe", null);
            hr = role(db, "kadry", "wnioski_urlopowe", null);
            otherPackage = role(db, "przelozony", "inny_pakiet_" + key, null);
        }
        RoleFinder finder = (RoleFinder) SpringContext.getBean("roleFinder");

        assertEquals(Arrays.asList(clerk), ids(finder.findByPosition(position)));
        // Ascending id order is expected, since ids() sorts; clerk was created before auditor.
        assertEquals(Arrays.asList(clerk, auditor), ids(finder.findByUserName("anna_" + key)));
        Role performer = finder.findByActivity("wnioski_urlopowe", "wniosek_urlopowy", "zlozenie_wniosku");
        assertEquals(Arrays.asList("pracownik", "wniosek_urlopowy"), Arrays.asList(performer.getRoleId(), performer.getProcessDefId()));
        List<Long> ofProcess = ids(finder.findByProcess("wniosek_urlopowy"));
        // Only containment is checked, because the package's roles from earlier runs can also
        // appear: pracownik and przelozony must be present, kadry and the other package's role
        // must not.
        assertEquals(Arrays.asList(true, true, false, false), Arrays.asList(ofProcess.contains(employee),
                ofProcess.contains(superior), ofProcess.contains(hr), ofProcess.contains(otherPackage)));
    }

    private static List<Long> ids(List<Role> roles) {
        List<Long> ids = new ArrayList<Long>();
        for (Role role : roles) {
            ids.add(role.getId());
        }
        // A TreeSet sorts ascending and drops repeats, so [5, 3, 5] becomes [3, 5].
        return new ArrayList<Long>(new TreeSet<Long>(ids));
    }
}
