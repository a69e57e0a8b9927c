package com.talrarex.util;

import java.lang.reflect.Method;
import java.util.List;

import org.enhydra.shark.Shark;
import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.api.RepositoryTransaction;
import org.enhydra.shark.api.internal.repositorypersistence.RepositoryPersistenceManager;
import org.enhydra.shark.xpdl.XMLInterfaceForJDK13;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/** Access to the workflow engine's definitions. */
public class SharkFunctions {

    /** The process definition of the given id in the newest version of its package in the engine's repository. */
    public static WorkflowProcess getWorkflowProcessByDefId(String processDefId) {
        try {
            Method getInstance = SharkEngineManager.class.getDeclaredMethod("getInstance");
            Method getManager = SharkEngineManager.class.getDeclaredMethod("getRepositoryPersistenceManager");
            getInstance.setAccessible(true);
            getManager.setAccessible(true);
            RepositoryPersistenceManager repository = (RepositoryPersistenceManager) getManager
                    .invoke(getInstance.invoke(null));
            RepositoryTransaction transaction = Shark.getInstance().createRepositoryTransaction();
            try {
                for (String packageId : repository.getExistingXPDLIds(transaction)) {
                    List<String> versions = repository.getXPDLVersions(transaction, packageId);
                    byte[] xpdl = repository.getXPDL(transaction, packageId, versions.get(versions.size() - 1));
                    Package pkg = new XMLInterfaceForJDK13().openPackageFromStream(xpdl, true);
                    WorkflowProcess workflowProcess = pkg.getWorkflowProcess(processDefId);
                    if (workflowProcess != null) {
                        return workflowProcess;
                    }
                }
            } finally {
                transaction.release();
            }
        } catch (Exception e) {
            throw new RuntimeException("Cannot read the process definition " + processDefId, e);
        }
        throw new RuntimeException("No process definition " + processDefId);
    }
}
