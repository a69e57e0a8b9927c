/*
 * Stand-in for Enhydra Shark's org.enhydra.shark.xpdl.elements.Transition (the engine is not served): a
 * transition between two activities of a process, read from the XPDL XML.
 */
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLUtil;
import org.w3c.dom.Element;

public class Transition {

    private final String from;
    private final String to;
    private final String condition;

    Transition(Element element) {
        from = element.getAttribute("From");
        to = element.getAttribute("To");
        Element conditionElement = XMLUtil.child(element, "Condition");
        condition = conditionElement != null ? conditionElement.getTextContent().trim() : "";
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    /** The condition's text, "" for a plain transition. */
    public String getCondition() {
        return condition;
    }
}
