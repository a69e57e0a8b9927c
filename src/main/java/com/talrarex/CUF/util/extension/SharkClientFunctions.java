package com.talrarex.CUF.util.extension;

import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;

import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.transaction.SharkTransactionManager;

/** Process and activity contexts by id (through SharkFunctions). */
public class SharkClientFunctions {

    /** The process's variables by id (a HashMap). */
    public static Map<String, Object> getProcessContextMap(SharkTransaction st, String processId) throws Exception {
        return SharkFunctions.GetProcessContext(st, SharkFunctions.getWfProcess(st, processId));
    }

    /** The process's variables by id, read in the thread's engine transaction or a new one. */
    public static Map<String, Object> getProcessContextMap(final String processId) throws Exception {
        return SharkTransactionManager.execute(
                () -> getProcessContextMap(SharkTransactionManager.current(), processId));
    }

    public static void setProcessContextMap(SharkTransaction st, String processId, Map<String, ?> context)
            throws Exception {
        SharkFunctions.SetProcessContext(st, SharkFunctions.getWfProcess(st, processId), context);
    }

    public static void setProcessContextMap(final String processId, final Map<String, ?> context) throws Exception {
        SharkTransactionManager.execute(() -> {
            setProcessContextMap(SharkTransactionManager.current(), processId, context);
            return null;
        });
    }

    /** The activity's variables by id (a HashMap). */
    @SuppressWarnings("rawtypes")
    public static Map getActivityContextMap(SharkTransaction st, String processId, String activityId)
            throws Exception {
        return SharkFunctions.GetActivityContext(st, SharkFunctions.getWfActivity(st, processId, activityId));
    }

    @SuppressWarnings("rawtypes")
    public static Map getActivityContextMap(final String processId, final String activityId) throws Exception {
        return SharkTransactionManager.execute(() -> getActivityContextMap(
                SharkTransactionManager.current(), processId, activityId));
    }

    /** Sets variables of the activity; they are written to the process when the activity completes. */
    public static void setActivityContextMap(SharkTransaction st, String processId, String activityId,
            Map<String, ?> context) throws Exception {
        SharkFunctions.SetActivityContext(st, SharkFunctions.getWfActivity(st, processId, activityId), context);
    }

    public static void setActivityContextMap(final String processId, final String activityId,
            final Map<String, ?> context) throws Exception {
        SharkTransactionManager.execute(() -> {
            setActivityContextMap(SharkTransactionManager.current(), processId, activityId, context);
            return null;
        });
    }
}
