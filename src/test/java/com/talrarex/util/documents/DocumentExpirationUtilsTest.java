/*
 * Checks document expiry against the expiration settings of a document class. The helpers write
 * rows straight into the database: docClass adds a pm_docclass row, and document adds a pm_files
 * row backdated by a number of days plus its row in the class's pm_idx000<id> table. state reads
 * back the expired flag and whether expiretion_date was set. One test runs the expiry timer by
 * name, the other calls DocumentExpirationUtils.applyExpirations directly, and both compare the
 * resulting state strings.
 */
package com.talrarex.util.documents;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

import com.talrarex.test.StartTimers;
import com.talrarex.test.TestApplication;

/** S5: document expiry by the document classes' expiration. */
public class DocumentExpirationUtilsTest {

    @BeforeClass
    public static void startApplication() throws Exception {
        TestApplication.start();
    }

    private static long docClass(String type, String expiration) throws Exception {
        try (Connection c = TestApplication.db(); PreparedStatement s = c.prepareStatement(
                "INSERT INTO pm_docclass (name, expiration_type, expiration) VALUES (?, ?, ?) RETURNING id")) {
            // System.nanoTime keeps class names unique, because every test creates fresh classes
            // on a shared database.
            s.setString(1, "S5 " + System.nanoTime());
            s.setString(2, type);
            s.setString(3, expiration);
            ResultSet r = s.executeQuery();
            r.next();
            return r.getLong(1);
        }
    }

    /** A document of the class, added the given number of days ago; returns its file id. */
    private static long document(long docClass, int daysAgo) throws Exception {
        try (Connection c = TestApplication.db(); PreparedStatement s = c.prepareStatement(
                "INSERT INTO pm_files (docclass_id, create_date) VALUES (?, now() - ? * INTERVAL '1 day') RETURNING id")) {
            s.setLong(1, docClass);
            s.setInt(2, daysAgo);
            ResultSet r = s.executeQuery();
            r.next();
            long fileId = r.getLong(1);
            // The index table name is pm_idx000 followed by the class id; for example, class 42
            // gives pm_idx00042. The document needs a row there for the expiry code and for state
            // to find.
            c.createStatement().executeUpdate("INSERT INTO pm_idx000" + docClass + " (fileid) VALUES (" + fileId + ")");
            return fileId;
        }
    }

    /** expired, and whether the document has an expiration date: "1 date", "0 date" or "0 none". */
    private static String state(long docClass, long fileId) throws Exception {
        try (Connection c = TestApplication.db(); ResultSet r = c.createStatement().executeQuery(
                "SELECT expired, expiretion_date FROM pm_idx000" + docClass + " WHERE fileid = " + fileId)) {
            r.next();
            // Yields "1 date" when expired is 1 and expiretion_date is set, and "0 none" when
            // expired is 0 and the date is null.
            return r.getInt(1) + (r.getTimestamp(2) == null ? " none" : " date");
        }
    }

    @Test
    public void expiryTimerMarksADocumentPastItsClassExpiration() throws Exception {
        // A dayCnt class with expiration "5": the ten-day-old document is expected to be marked
        // expired and the one-day-old document not, with both getting a date.
        long dayCnt = docClass("dayCnt", "5");
        long old = document(dayCnt, 10);
        long recent = document(dayCnt, 1);

        StartTimers.run("createDocExpirationTimer");

        assertEquals("1 date", state(dayCnt, old));
        assertEquals("0 date", state(dayCnt, recent));
    }

    @Test
    public void endDayAndPeriodGiveExpirationDatesAndOtherTypesNone() throws Exception {
        long endDayPast = docClass("endDay", "2000-01-31");
        long endDayFuture = docClass("endDay", "2999-01-31");
        long period = docClass("period", "P1M");
        // An empty type with expiration NEVER is expected to give no expiration date even for a
        // document 4000 days old.
        long never = docClass("", "NEVER");
        long pastEnd = document(endDayPast, 1);
        long futureEnd = document(endDayFuture, 1);
        long periodOld = document(period, 40);
        long periodRecent = document(period, 20);
        long neverOld = document(never, 4000);

        new DocumentExpirationUtils().applyExpirations();

        assertEquals("1 date", state(endDayPast, pastEnd));
        assertEquals("0 date", state(endDayFuture, futureEnd));
        assertEquals("1 date", state(period, periodOld));
        assertEquals("0 date", state(period, periodRecent));
        assertEquals("0 none", state(never, neverOld));
    }
}
