package com.talrarex.util.workflowData;

/** Paths used with the XPDL packages. */
public class XpdlTools {

    /** The web application's root folder, set at start. */
    public static String basePath;
}
