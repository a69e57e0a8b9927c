package com.talrarex.util;

import org.enhydra.shark.Shark;

/** The XPDL repository of the workflow engine. */
public class XpdlPackageManager {

    /** The repository folder as the engine setting XPDLRepositoryPath gives it (relative to the settings file's folder). */
    public static final String XPDL_REPOSITORY_PATH =
            Shark.getInstance().getProperties().getProperty("XPDLRepositoryPath", "xpdl");

    /** The repository folder as an absolute path, set at start. */
    public static String XPDL_REPOSITORY_ABSOLUTE_PATH;
}
