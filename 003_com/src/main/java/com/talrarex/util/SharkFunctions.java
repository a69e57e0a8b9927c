package com.talrarex.util;

import java.util.List;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.RepositoryTransaction;
import org.enhydra.shark.api.internal.repositorypersistence.RepositoryPersistenceManager;
import org.enhydra.shark.xpdl.XMLInterfaceForJDK13;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

import com.valdador.pwfl.i18n.xpdl.TranslationUtils;

/** Reads of the workflow engine: process definitions from its XPDL repository. */
public class SharkFunctions {

    /**
     * The process definition of the given id in the newest version of the package that holds it, or null when
     * no package of the engine's repository defines it.
     */
    public static WorkflowProcess getWorkflowProcessByDefId(String processDefId) {
        RepositoryPersistenceManager repository = TranslationUtils.getRepositoryManagerByReflection();
        RepositoryTransaction transaction = null;
        try {
            transaction = Shark.getInstance().createRepositoryTransaction();
            XMLInterfaceForJDK13 xmlInterface = new XMLInterfaceForJDK13();
            for (String xpdlId : repository.getExistingXPDLIds(transaction)) {
                List<String> versions = repository.getXPDLVersions(transaction, xpdlId);
                byte[] xpdl = repository.getXPDL(transaction, xpdlId, versions.get(versions.size() - 1));
                Package pkg = xmlInterface.openPackageFromStream(xpdl, true);
                WorkflowProcess workflowProcess = pkg.getWorkflowProcess(processDefId);
                if (workflowProcess != null) {
                    return workflowProcess;
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the process definition " + processDefId, e);
        } finally {
            if (transaction != null) {
                transaction.release();
            }
        }
    }
}
