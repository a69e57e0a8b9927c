/*
 * Stand-in for Enhydra Shark's org.enhydra.shark.xpdl.elements.SubFlow (the engine is not served): the subflow
 * implementation of an activity, read from the XPDL XML. Only the members the project calls.
 */
package org.enhydra.shark.xpdl.elements;

import org.w3c.dom.Element;

public class SubFlow {

    private final String id;

    SubFlow(Element element) {
        id = element.getAttribute("Id");
    }

    /** The id of the process that the subflow starts. */
    public String getId() {
        return id;
    }
}
