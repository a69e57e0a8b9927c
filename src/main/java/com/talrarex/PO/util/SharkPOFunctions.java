/*
 * Delegates every call to SharkClientFunctions, giving the results the type Map<String, Object>
 * and giving the setters a boolean result. Overloads without a transaction run in the thread's
 * engine transaction, or in a new one, through SharkTransactionManager. Overloads with a
 * transaction use the one the caller passes.
 */
package com.talrarex.PO.util;

import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;

import com.talrarex.CUF.util.extension.SharkClientFunctions;

/** Process and activity contexts for the PO module, through the engine's one context implementation. */
public class SharkPOFunctions {

	/** The activity's context, read in the thread's engine transaction or a new one. */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getActivityContextMap(String processId, String activityId) throws Exception {
		// This is an unchecked cast of the raw map; the variables are taken to be keyed by their
		// String ids.
		return SharkClientFunctions.getActivityContextMap(processId, activityId);
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> getActivityContextMap(SharkTransaction st, String processId, String activityId)
			throws Exception {
		return SharkClientFunctions.getActivityContextMap(st, processId, activityId);
	}

	public static Map<String, Object> getProcessContextMap(SharkTransaction st, String processId) throws Exception {
		return SharkClientFunctions.getProcessContextMap(st, processId);
	}

	public static boolean setActivityContextMap(SharkTransaction st, String processId, String activityId,
			Map<String, Object> context) throws Exception {
		SharkClientFunctions.setActivityContextMap(st, processId, activityId, context);
		// Always returns true; a failure surfaces as an exception rather than as false.
		return true;
	}

	public static boolean setProcessContextMap(SharkTransaction st, String processId, Map<String, Object> context)
			throws Exception {
		SharkClientFunctions.setProcessContextMap(st, processId, context);
		return true;
	}
}
