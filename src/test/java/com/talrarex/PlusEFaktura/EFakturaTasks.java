/*
 * Makes a uniquely named scheduled task for a task class and method and hands it to
 * ScheduledTaskService. It then polls pm_scheduled_tasks until that task's last_run is set,
 * failing after 20 seconds. Finally it deactivates the task so the scheduler does not run it again
 * during later tests.
 */
package com.talrarex.PlusEFaktura;

import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.test.TestApplication;
import com.talrarex.util.scheduledTasks.ScheduledTaskService;

/** Runs a task of the e-invoice module through the scheduler, as a scheduled-task row does, and waits for its run. */
public final class EFakturaTasks {

    private EFakturaTasks() {
    }

    public static void run(Class<?> taskClass, String method, String... parameters) throws Exception {
        TestApplication.start();
        // The nanoTime suffix keeps the name unique, so the polling SELECT by name can only see
        // this task.
        String name = "efaktura " + method + " " + System.nanoTime();
        Date now = new Date();
        ScheduledTasksTable task = new ScheduledTasksTable(name, name, true, taskClass.getName(), method, now, now, null,
                3600000L, false, null);
        List<ScheduledTasksParametersTable> rows = new ArrayList<ScheduledTasksParametersTable>();
        // Each argument becomes a String parameter. Its position is the list size before adding,
        // so "a", "b" get positions 0 and 1.
        for (String value : parameters) {
            ScheduledTasksParametersTable parameter = new ScheduledTasksParametersTable();
            parameter.setScheduled_task(task);
            parameter.setParameter_type("java.lang.String");
            parameter.setParameter_value(value);
            parameter.setParameter_position(rows.size());
            rows.add(parameter);
        }
        task.setScheduled_tasks_parameters(rows);
        ScheduledTaskService.addScheduledTask(task);
        // Deadline for the wait: 20 seconds from now.
        long end = System.currentTimeMillis() + 20000;
        try (Connection c = TestApplication.db();
             PreparedStatement ps = c.prepareStatement("SELECT last_run FROM pm_scheduled_tasks WHERE name = ?")) {
            ps.setString(1, name);
            while (true) {
                ResultSet rs = ps.executeQuery();
                // A missing row or a null last_run means the task has not run yet. The loop
                // retries every 100 ms until the assertion fails at the deadline.
                if (rs.next() && rs.getTimestamp(1) != null) {
                    break;
                }
                assertTrue("task " + method + " did not run", System.currentTimeMillis() < end);
                Thread.sleep(100);
            }
            // Deactivating by name stops repeat runs of this one-off task.
            PreparedStatement stop = c.prepareStatement("UPDATE pm_scheduled_tasks SET active = false WHERE name = ?");
            stop.setString(1, name);
            stop.executeUpdate();
        }
    }
}
