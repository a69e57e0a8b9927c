/*
 * Stand-in for Enhydra Shark's org.enhydra.shark.xpdl.elements.ImplementationTypes (the engine is not served):
 * the kind of an implementation (no, tools or subflow), read from the XPDL XML. Only the members the project
 * calls.
 */
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLUtil;
import org.w3c.dom.Element;

public class ImplementationTypes {

    private final Element implementationElement;
    private final SubFlow subFlow;

    ImplementationTypes(Element implementationElement) {
        this.implementationElement = implementationElement;
        Element subFlowElement = XMLUtil.child(implementationElement, "SubFlow");
        subFlow = subFlowElement != null ? new SubFlow(subFlowElement) : null;
    }

    boolean hasTools() {
        return XMLUtil.child(implementationElement, "Tool") != null;
    }

    /** The subflow, or null when the implementation is not a subflow. */
    public SubFlow getSubFlow() {
        return subFlow;
    }
}
