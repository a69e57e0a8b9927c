/*
 * Seeds a small organisation through direct database helpers, then queries EmployeesChooser with
 * offset, page size, sort column, direction, a userName criterion and optional join keys. A random
 * eight-character key is placed in every user and unit name, so the userName criterion matches
 * only the rows of this run even in a shared database. The first test compares six selected
 * columns per row as lists. The second test uses two chooser instances with different criteria to
 * check that each size call matches its own criteria.
 */
package com.valdador.client.bhp.datachoosers;

import static com.talrarex.test.TestOrganisation.position;
import static com.talrarex.test.TestOrganisation.unit;
import static com.talrarex.test.TestOrganisation.user;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

import com.talrarex.test.TestApplication;

/** U5: the employees data chooser lists users with their units, positions and superiors, paged and sorted. */
public class EmployeesChooserTest {

    @BeforeClass
    public static void startApplication() throws Exception {
        TestApplication.start();
    }

    @Test
    public void listsSortedPagedEmployeesWithUnitsAndSuperiors() throws Exception {
        // The first eight characters of a random UUID hold no hyphen, since the first hyphen falls
        // at index 8.
        String key = UUID.randomUUID().toString().substring(0, 8);
        try (Connection db = TestApplication.db()) {
            // company has a null parent and sales is created under it; the returned ids link the
            // positions below to their units.
            long company = unit(db, "Company " + key, "C" + key, null);
            long sales = unit(db, "Sales " + key, "S" + key, company);
            position(db, "CEO", user(db, "ceo_" + key, "Zofia", "Zielna", true), company, true);
            // the head of sales directs his own unit: his superior is the company's director
            position(db, "Head", user(db, "head_" + key, "Adam", "Bielski", true), sales, true);
            position(db, "Seller", user(db, "seller_" + key, "Ewa", "Adamska", true), sales, false);
            // Only three of the four users are expected in count and rows: this one, created with
            // false as the last user argument, is left out.
            position(db, "Seller", user(db, "gone_" + key, "Jan", "Abacki", false), sales, false);
        }
        Map<String, String> criteria = Collections.singletonMap("userName", key);
        Map<String, String> customKeys = new HashMap<String, String>();
        customKeys.put("joinOrgUnits", "true");
        customKeys.put("joinSuperiors", "true");
        EmployeesChooser chooser = new EmployeesChooser();

        // The first two arguments act as offset and page size: (0, 2) sorted by reverseName
        // ascending gives "Adamska Ewa", then "Bielski Adam", and "Zielna Zofia" falls beyond the
        // page.
        List<Map<String, String>> rows = chooser.getDataChooserResult(0, 2, "reverseName", "asc", criteria, customKeys);
        assertEquals(3, chooser.getDataChooserResultSize(criteria, customKeys));
        assertEquals(2, rows.size());
        // superiors carries the superior's userName and superiorsNames the superior's
        // first-then-last name, both filled only because joinSuperiors is set.
        assertEquals(row("seller_" + key, "Adamska Ewa", "Sales " + key, "Seller", "head_" + key, "Adam Bielski"), select(rows.get(0)));
        assertEquals(row("head_" + key, "Bielski Adam", "Sales " + key, "Head", "ceo_" + key, "Zofia Zielna"), select(rows.get(1)));

        // fullName descending orders "Zofia Zielna", "Ewa Adamska", "Adam Bielski", so offset 2
        // leaves only the head. With null customKeys, neither the orgUnit key nor the superiors
        // key is expected in the row.
        List<Map<String, String>> last = chooser.getDataChooserResult(2, 2, "fullName", "desc", criteria, null);
        assertEquals(1, last.size());
        assertEquals("head_" + key, last.get(0).get("userName"));
        assertEquals(false, last.get(0).containsKey("orgUnit") || last.get(0).containsKey("superiors"));
    }

    @Test
    public void eachChooserReportsTheSizeOfItsOwnQuery() throws Exception {
        String key = UUID.randomUUID().toString().substring(0, 8);
        try (Connection db = TestApplication.db()) {
            user(db, "one_" + key, "Ola", "Lis", true);
            user(db, "two_" + key, "Jan", "Lis", true);
        }
        Map<String, String> both = Collections.singletonMap("userName", key);
        Map<String, String> one = Collections.singletonMap("userName", "one_" + key);
        EmployeesChooser first = new EmployeesChooser();
        EmployeesChooser second = new EmployeesChooser();

        // Both queries run before either size call, so a count shared between the two instances
        // would make one of the two assertions fail.
        first.getDataChooserResult(0, 10, null, null, both, null);
        second.getDataChooserResult(0, 10, null, null, one, null);
        assertEquals(2, first.getDataChooserResultSize(both, null));
        assertEquals(1, second.getDataChooserResultSize(one, null));
    }

    /**
     * Turns the varargs into a list so that a row can be compared with assertEquals against
     * select's output.
     */
    private static List<String> row(String... values) {
        List<String> row = new ArrayList<String>();
        Collections.addAll(row, values);
        return row;
    }

    private static List<String> select(Map<String, String> row) {
        return row(row.get("userName"), row.get("reverseName"), row.get("orgUnit"), row.get("userPosition"),
                row.get("superiors"), row.get("superiorsNames"));
    }
}
