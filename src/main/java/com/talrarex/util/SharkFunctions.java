/*
 * Static helpers over the Shark workflow engine: they read and write process and activity variable
 * maps, get instances through an ExecutionAdministration or build them from ids, resolve an
 * instance's definition ids through the engine's admin interface, and fetch the matching XPDL
 * elements from XpdlPackageManager. Methods that take a SharkTransaction pass it through to the
 * engine unchanged. The caller owns that transaction and releases it with ClearSharkTransaction.
 */
package com.talrarex.util;

import java.util.HashMap;
import java.util.Map;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Process and activity instances, their contexts and definitions, read through the workflow engine. */
public class SharkFunctions {

    private static final Logger log = LoggerFactory.getLogger(SharkFunctions.class);

    /** Releases the transaction (a null one is skipped). */
    public static void ClearSharkTransaction(SharkTransaction st) {
        // Because null is tolerated, callers can release in a finally block even when no
        // transaction was obtained.
        if (st != null) {
            st.release();
        }
    }

    /** The process's variables by id, as a HashMap. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> GetProcessContext(SharkTransaction st, WfProcess process) throws BaseException {
        // The engine's map is copied into a new HashMap, so changing the result has no effect on
        // the process until the map is passed to SetProcessContext.
        return new HashMap<String, Object>(process.process_context(st));
    }

    public static void SetProcessContext(SharkTransaction st, WfProcess process, Map<String, ?> context)
            throws BaseException {
        process.set_process_context(st, context);
    }

    /** The activity's variables by id, as a HashMap. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> GetActivityContext(SharkTransaction st, WfActivity activity) throws BaseException {
        // The activity's process_context is copied the same way; to store changes, pass the map to
        // SetActivityContext.
        return new HashMap<String, Object>(activity.process_context(st));
    }

    /** Sets variables of the activity; the engine writes them to the process when the activity completes. */
    public static void SetActivityContext(SharkTransaction st, WfActivity activity, Map<String, ?> context)
            throws BaseException {
        activity.set_result(st, context);
    }

    public static WfActivity GetWfActivity(SharkTransaction st, ExecutionAdministration ea, String processId,
            String activityId) throws BaseException {
        // The instance comes from the given ExecutionAdministration; the lower-case variant below
        // builds it from the ids instead.
        return ea.getActivity(st, processId, activityId);
    }

    public static WfProcess GetWfProcess(SharkTransaction st, ExecutionAdministration ea, String processId)
            throws BaseException {
        return ea.getProcess(st, processId);
    }

    public static WfActivity getWfActivity(SharkTransaction st, String processId, String activityId)
            throws BaseException {
        // The definition id is looked up and then discarded. Only an exception from that lookup
        // stops the method before it builds a WfActivity from the two ids.
        getActivityDefId(st, processId, activityId);
        return new WfActivity(processId, activityId);
    }

    public static WfProcess getWfProcess(SharkTransaction st, String processId) throws BaseException {
        // As with activities, the definition lookup runs first, so an exception from it ends the
        // call before the WfProcess is built from the id alone.
        getProcessDefId(st, processId);
        return new WfProcess(processId);
    }

    public static String getProcessDefId(SharkTransaction st, String processId) throws BaseException {
        // Both definition lookups go through the engine's AdminMisc on the caller's transaction.
        return Shark.getInstance().getAdminInterface().getAdminMisc().getProcessDefinitionId(st, processId);
    }

    public static String getActivityDefId(SharkTransaction st, String processId, String activityId)
            throws BaseException {
        return Shark.getInstance().getAdminInterface().getAdminMisc().getActivityDefinitionId(st, processId, activityId);
    }

    /** The XPDL definition of an activity instance. */
    public static Activity getActivityDefinition(SharkTransaction st, String processId, String activityId)
            throws BaseException {
        // Resolves in three steps: the package holding the process instance, the process
        // definition within it by the instance's definition id, then the activity definition by
        // the activity's definition id.
        return getPackageManager().getPackageByWfProcess(st, new WfProcess(processId))
                .getWorkflowProcess(getProcessDefId(st, processId)).getActivity(getActivityDefId(st, processId, activityId));
    }

    public static XpdlPackageManager getPackageManager() {
        return XpdlPackageManager.getInstance();
    }

    /** The process definition (of the newest package version that has it), or null. */
    public static WorkflowProcess getWorkflowProcessByDefId(String processDefId) {
        // Needs neither a transaction nor an instance, because the package is found from the
        // definition id alone.
        Package pkg = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(processDefId);
        if (pkg == null) {
            // Logged with the SLF4J placeholder; callers receive null and must check for it.
            log.warn("No process definition {} in the XPDL repository", processDefId);
            return null;
        }
        return pkg.getWorkflowProcess(processDefId);
    }
}
