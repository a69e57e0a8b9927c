/*
 * Stand-in for Enhydra Shark's org.enhydra.shark.xpdl.elements.ActivityTypes (the engine is not served): the
 * kind of an activity (route, implementation or block), read from the XPDL XML. Only the members the project
 * calls.
 */
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLUtil;
import org.w3c.dom.Element;

public class ActivityTypes {

    private final Element activityElement;
    private final Implementation implementation;

    ActivityTypes(Element activityElement) {
        this.activityElement = activityElement;
        Element implementationElement = XMLUtil.child(activityElement, "Implementation");
        implementation = implementationElement != null ? new Implementation(implementationElement) : null;
    }

    Element getElement() {
        return activityElement;
    }

    /** The implementation, or null for a route or block activity. */
    public Implementation getImplementation() {
        return implementation;
    }
}
