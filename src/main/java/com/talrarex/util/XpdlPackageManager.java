package com.talrarex.util;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.RepositoryTransaction;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.internal.repositorypersistence.RepositoryPersistenceManager;
import org.enhydra.shark.xpdl.XMLInterfaceForJDK13;
import org.enhydra.shark.xpdl.XMLUtil;
import org.enhydra.shark.xpdl.elements.Package;

import com.valdador.pwfl.i18n.xpdl.TranslationUtils;

/** The XPDL repository of the workflow engine. */
public class XpdlPackageManager {

    /** The repository folder as the engine setting XPDLRepositoryPath gives it (relative to the settings file's folder). */
    public static final String XPDL_REPOSITORY_PATH =
            Shark.getInstance().getProperties().getProperty("XPDLRepositoryPath", "xpdl");

    /** The repository folder as an absolute path, set at start. */
    public static String XPDL_REPOSITORY_ABSOLUTE_PATH;

    private static final XpdlPackageManager INSTANCE = new XpdlPackageManager();

    public static XpdlPackageManager getInstance() {
        return INSTANCE;
    }

    /** The newest version of the package, or null. */
    public Package getPackage(String packageId) {
        return getPackage(packageId, null);
    }

    /** A version of the package (the newest when version is null), or null. */
    public Package getPackage(String packageId, String version) {
        try {
            return readPackage(packageId, version);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read XPDL package " + packageId, e);
        }
    }

    /** The newest version of the package that defines the process, or null. */
    public Package getPackageByProcessDefinitionId(String processDefinitionId) {
        try {
            for (String packageId : getPackageIds()) {
                Package pkg = readPackage(packageId, null);
                if (pkg != null && pkg.getWorkflowProcess(processDefinitionId) != null) {
                    return pkg;
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the XPDL repository", e);
        }
    }

    /** The package version that a process instance was created from. */
    public Package getPackageByWfProcess(SharkTransaction st, WfProcess process) throws BaseException {
        String[] manager = process.manager_name(st).split("#");
        try {
            return readPackage(manager[0], manager[1]);
        } catch (Exception e) {
            throw new BaseException("Cannot read the definition of process " + process.key(st), e);
        }
    }

    /** Ids of the packages in the repository. */
    public List<String> getPackageIds() throws Exception {
        RepositoryTransaction transaction = Shark.getInstance().createRepositoryTransaction();
        try {
            return TranslationUtils.getRepositoryManagerByReflection().getExistingXPDLIds(transaction);
        } finally {
            transaction.release();
        }
    }

    /** A package version read from the repository (the newest when version is null), or null when missing. */
    private Package readPackage(String packageId, String version) throws Exception {
        RepositoryPersistenceManager repositoryManager = TranslationUtils.getRepositoryManagerByReflection();
        RepositoryTransaction transaction = Shark.getInstance().createRepositoryTransaction();
        try {
            if (version == null) {
                List<String> versions = repositoryManager.getXPDLVersions(transaction, packageId);
                if (versions.isEmpty()) {
                    return null;
                }
                version = versions.get(versions.size() - 1);
            }
            return new XMLInterfaceForJDK13().openPackageFromStream(
                    repositoryManager.getXPDL(transaction, packageId, version), true);
        } finally {
            transaction.release();
        }
    }

    /** The package version that a process instance was created from. */
    public Package getPackageByProcessId(String processId) throws Exception {
        SharkTransaction st = Shark.getInstance().createTransaction();
        try {
            return getPackageByWfProcess(st, new WfProcess(processId));
        } finally {
            st.release();
        }
    }

    /**
     * Loads the package of an XPDL file in the repository folder: the engine reads the repository's files, so a
     * file there whose package it can read is loaded.
     */
    public void loadPackage(String absFilePath) throws Exception {
        File file = new File(absFilePath);
        String id = XMLUtil.parse(Files.readAllBytes(file.toPath())).getDocumentElement().getAttribute("Id");
        if (!file.getParentFile().getCanonicalFile().equals(new File(XPDL_REPOSITORY_ABSOLUTE_PATH).getCanonicalFile())
                || getPackage(id) == null) {
            throw new IllegalStateException("XPDL file " + absFilePath + " is no package of the repository");
        }
    }

    /** Refreshes the package from its repository file (read anew at each use); fails when it cannot be read. */
    public void updatePackage(String packageId) {
        if (getPackage(packageId) == null) {
            throw new IllegalStateException("No XPDL package " + packageId + " in the repository");
        }
    }

    /** The name of the repository file of the package's newest version, or null. */
    public String getFileNameByPackageId(String packageId) throws Exception {
        String fileName = null;
        File[] files = new File(XPDL_REPOSITORY_ABSOLUTE_PATH).listFiles();
        java.util.Arrays.sort(files);
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(".xpdl") && packageId.equals(
                    XMLUtil.parse(Files.readAllBytes(file.toPath())).getDocumentElement().getAttribute("Id"))) {
                fileName = file.getName();
            }
        }
        return fileName;
    }
}
