/*
 * Finds, among the java.util.Timer objects in PlusWorkflow's static timers list, the scheduled
 * task whose class was declared inside a given method, and runs it at once in the calling thread,
 * so a test need not wait for the timer's schedule.
 */
package com.talrarex.test;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/** Runs now, in the calling thread, the body of a timer that PlusWorkflow.configure scheduled. */
public final class StartTimers {

    private StartTimers() {
    }

    /** @param creatingMethod the PlusWorkflow method that created the timer, e.g. createLuceneIndexTimer */
    @SuppressWarnings("unchecked")
    public static void run(String creatingMethod) throws Exception {
        Field timers = Class.forName("com.talrarex.util.PlusWorkflow").getDeclaredField("timers");
        timers.setAccessible(true);
        // Timer keeps its tasks in a private queue object, which holds them in a private array
        // that is also named queue; both fields are read reflectively.
        Field queue = Timer.class.getDeclaredField("queue");
        queue.setAccessible(true);
        for (Timer timer : (List<Timer>) timers.get(null)) {
            Object taskQueue = queue.get(timer);
            Field tasks = taskQueue.getClass().getDeclaredField("queue");
            tasks.setAccessible(true);
            // Slots of the array can be null and are skipped; the first matching task runs once
            // and the search stops, and calling run directly leaves the timer's schedule
            // unchanged.
            for (TimerTask task : (TimerTask[]) tasks.get(taskQueue)) {
                Method creator = task == null ? null : task.getClass().getEnclosingMethod();
                if (creator != null && creator.getName().equals(creatingMethod)) {
                    task.run();
                    return;
                }
            }
        }
        throw new IllegalStateException("No timer of " + creatingMethod);
    }
}
