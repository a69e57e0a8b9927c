package com.talrarex.enhydra.shark;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/** The pool of threads that accept tasks in the background. */
public class WfActivityManager {
    private static Logger logger = Logger.getLogger(WfActivityManager.class);

    private static ExecutorService activityAcceptancePool;

    /** Creates the pool, one thread per processor. */
    public static synchronized void prepareActivityAcceptancePool() {
        if (activityAcceptancePool == null) {
            activityAcceptancePool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        }
    }

    /** Lets the accepted tasks finish (up to a minute), then stops the pool. */
    public static synchronized void terminateActivityAcceptancePool() throws InterruptedException {
        if (activityAcceptancePool != null) {
            activityAcceptancePool.shutdown();
            if (!activityAcceptancePool.awaitTermination(1, TimeUnit.MINUTES)) {
                logger.warn("Przerywam nieukonczone akceptacje zadan");
                activityAcceptancePool.shutdownNow();
            }
            activityAcceptancePool = null;
        }
    }
}
