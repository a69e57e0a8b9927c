package com.talrarex.util;

import java.util.HashMap;
import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.xpdl.elements.Package;

/** Small helpers shared by the platform. */
public class Tools {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Sets the variables every new process carries: its creator (user) in "Initiator", when the process
     * definition of the package declares that variable.
     */
    public static void SetDefaultVariablesForCreateProcess(SharkTransaction st, String user, WfProcess process,
            String processDefId, Package pkg) throws Exception {
        if (pkg.getWorkflowProcess(processDefId).getAllVariables().containsKey("Initiator")) {
            Map<String, Object> variables = new HashMap<String, Object>();
            variables.put("Initiator", user);
            process.set_process_context(st, variables);
        }
    }
}
