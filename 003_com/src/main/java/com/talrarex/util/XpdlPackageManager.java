package com.talrarex.util;

import java.io.File;
import java.nio.file.Files;

import org.enhydra.shark.Shark;
import org.enhydra.shark.WorkflowEngine;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.xpdl.XMLUtil;
import org.enhydra.shark.xpdl.elements.Package;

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
            return WorkflowEngine.getPackage(packageId, version);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read XPDL package " + packageId, e);
        }
    }

    /** The newest version of the package that defines the process, or null. */
    public Package getPackageByProcessDefinitionId(String processDefinitionId) {
        try {
            return WorkflowEngine.getPackageByProcessDefinitionId(processDefinitionId);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the XPDL repository", e);
        }
    }

    /** The package version that a process instance was created from. */
    public Package getPackageByWfProcess(SharkTransaction st, WfProcess process) throws BaseException {
        return WorkflowEngine.getWorkflowProcess(st, process.key(st)).getPackage();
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
