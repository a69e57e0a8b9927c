/*
 * Tests the scheduler on task rows whose class is this test class and whose methods are record,
 * inactive and failing; those methods report through the static call list and counters. Setup
 * inserts three rows due a minute ago: an active record task with two parameters, an inactive
 * task, and an active failing task with a 200 ms period. It then restarts ScheduledTasksManager so
 * these rows are loaded. Each test polls through waitFor for up to ten seconds, and removeTasks
 * deletes every row naming this class plus the S2 test category.
 */
package com.talrarex.util.scheduledTasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.talrarex.database.scheduledTasks.ScheduledTaskCategory;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTaskCategoryDAO;
import com.talrarex.test.TestApplication;

/** S2: stored tasks run through ScheduledTasksManager; ScheduledTaskService.addScheduledTask schedules at once. */
public class ScheduledTasksTest {

    private static final long HOUR = 3600000L;
    /**
     * Each call is stored as its two arguments. The list is synchronized because scheduler threads
     * add to it while tests read it.
     */
    private static final List<List<String>> calls = Collections.synchronizedList(new ArrayList<List<String>>());
    /**
     * Counters are atomic because scheduler threads update them and the tests read them.
     */
    private static final AtomicInteger inactiveRuns = new AtomicInteger();
    private static final AtomicInteger failingRuns = new AtomicInteger();

    private static long storedId;
    private static Timestamp storedNextRun;

    public static void record(String first, String second) {
        calls.add(Arrays.asList(first, second));
    }

    public static void inactive() {
        inactiveRuns.incrementAndGet();
    }

    public static void failing() {
        failingRuns.incrementAndGet();
        // Counts before throwing, so the test can see the scheduler keep calling a task that
        // fails.
        throw new IllegalStateException("task fails");
    }

    @BeforeClass
    public static void storeTasksAndRestartScheduler() throws Exception {
        TestApplication.start();
        // A minute in the past, so every stored task is due as soon as the scheduler starts.
        storedNextRun = new Timestamp(System.currentTimeMillis() - 60000);
        try (Connection c = TestApplication.db()) {
            storedId = insertTask(c, true, "record", storedNextRun, HOUR);
            // Parameters go in out of order (position 1 before 0), so the recorded call shows
            // whether positions or insert order decide the argument order.
            insertParameter(c, storedId, 1, "second");
            insertParameter(c, storedId, 0, "first");
            insertTask(c, false, "inactive", storedNextRun, HOUR);
            insertTask(c, true, "failing", storedNextRun, 200L);
        }
        // the scheduler loads the stored rows when it starts
        ScheduledTasksManager.getInstance().shutdown();
        ScheduledTasksManager.getInstance().init();
    }

    @AfterClass
    public static void removeTasks() throws Exception {
        try (Connection c = TestApplication.db()) {
            // Removes every task whose class_name is this class, including the one added through
            // ScheduledTaskService.
            c.createStatement().executeUpdate("DELETE FROM pm_scheduled_tasks WHERE class_name = '"
                    + ScheduledTasksTest.class.getName() + "'");
            c.createStatement().executeUpdate("DELETE FROM pm_scheduled_task_categories WHERE name = 'S2 test'");
        }
    }

    @Test
    public void storedTaskRunsWithParametersInPositionOrderAndMovesOn() throws Exception {
        waitFor(() -> callsWith("first").size() > 0);
        // Position 0 comes first, so the expected call is record("first", "second").
        assertEquals(Arrays.asList("first", "second"), callsWith("first").get(0));
        waitFor(() -> lastRun(storedId) != null);
        try (Connection c = TestApplication.db();
             PreparedStatement ps = c.prepareStatement("SELECT next_run FROM pm_scheduled_tasks WHERE id = ?")) {
            ps.setLong(1, storedId);
            ResultSet rs = ps.executeQuery();
            rs.next();
            // next_run moves by one period from the stored value, not from when the task ran: due
            // at T minus 60 s, it is next due at T minus 60 s plus 3600000 ms.
            assertEquals(storedNextRun.getTime() + HOUR, rs.getTimestamp(1).getTime());
        }
    }

    @Test
    public void inactiveTaskDoesNotRun() throws Exception {
        // Waiting until the record task has run gives the scheduler the same chance to run the
        // inactive task before the counter is checked.
        waitFor(() -> lastRun(storedId) != null);
        assertEquals(0, inactiveRuns.get());
    }

    @Test
    public void failingTaskKeepsItsSchedule() throws Exception {
        // Two runs within the wait show that a task keeps its 200 ms schedule after its method
        // throws.
        waitFor(() -> failingRuns.get() >= 2);
    }

    @Test
    public void addedTaskIsScheduledAtOnce() throws Exception {
        ScheduledTaskCategory category = ScheduledTaskCategoryDAO.getByName("S2 test");
        if (category == null) {
            category = new ScheduledTaskCategory("S2 test");
            ScheduledTaskCategoryDAO.save(category);
        }
        Date now = new Date();
        ScheduledTasksTable task = new ScheduledTasksTable("added", "added task", true, ScheduledTasksTest.class.getName(),
                "record", now, now, null, HOUR, false, category);
        List<ScheduledTasksParametersTable> parameters = new ArrayList<ScheduledTasksParametersTable>();
        // Positions come from the list size, 0 then 1, so the expected call is record("added",
        // "task").
        for (String value : new String[] {"added", "task"}) {
            ScheduledTasksParametersTable parameter = new ScheduledTasksParametersTable();
            parameter.setScheduled_task(task);
            parameter.setParameter_type("java.lang.String");
            parameter.setParameter_value(value);
            parameter.setParameter_position(parameters.size());
            parameters.add(parameter);
        }
        task.setScheduled_tasks_parameters(parameters);

        // No scheduler restart follows, so the task must be picked up from this call alone.
        ScheduledTaskService.addScheduledTask(task);

        waitFor(() -> callsWith("added").size() > 0);
        assertEquals(Arrays.asList("added", "task"), callsWith("added").get(0));
    }

    /**
     * Copies the matching calls while holding the list's lock, because iterating a synchronized
     * list needs it.
     */
    private static List<List<String>> callsWith(String first) {
        List<List<String>> found = new ArrayList<List<String>>();
        synchronized (calls) {
            for (List<String> call : calls) {
                if (call.get(0).equals(first)) {
                    found.add(call);
                }
            }
        }
        return found;
    }

    private static long insertTask(Connection c, boolean active, String method, Timestamp nextRun, long period)
            throws Exception {
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO pm_scheduled_tasks (name, active, class_name,"
                + " method_name, first_start, next_run, period) VALUES (?, ?, ?, ?, ?, ?, ?) RETURNING id")) {
            ps.setString(1, method);
            ps.setBoolean(2, active);
            ps.setString(3, ScheduledTasksTest.class.getName());
            ps.setString(4, method);
            // first_start and next_run get the same time.
            ps.setTimestamp(5, nextRun);
            ps.setTimestamp(6, nextRun);
            ps.setLong(7, period);
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getLong(1);
        }
    }

    private static void insertParameter(Connection c, long taskId, int position, String value) throws Exception {
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO pm_scheduled_tasks_parameters (scheduled_task_id,"
                + " parameter_type, parameter_value, parameter_position) VALUES (?, 'java.lang.String', ?, ?)")) {
            ps.setLong(1, taskId);
            ps.setString(2, value);
            ps.setInt(3, position);
            ps.executeUpdate();
        }
    }

    /**
     * Returns null until the scheduler writes last_run; SQL errors come out as
     * IllegalStateException.
     */
    private static Timestamp lastRun(long taskId) {
        try (Connection c = TestApplication.db();
             PreparedStatement ps = c.prepareStatement("SELECT last_run FROM pm_scheduled_tasks WHERE id = ?")) {
            ps.setLong(1, taskId);
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getTimestamp(1);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Like a boolean supplier, but allowed to throw checked exceptions, so conditions can run
     * queries.
     */
    private interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Checks every 50 ms and fails with "timed out" once ten seconds pass without the condition
     * holding.
     */
    private static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
