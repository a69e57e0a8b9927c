/*
 * Stand-in for Enhydra Shark's org.enhydra.shark.xpdl.elements.ExtendedAttribute (the engine is not served): one
 * extended attribute (name and value), read from the XPDL XML. Only the members the project calls.
 */
package org.enhydra.shark.xpdl.elements;

import org.w3c.dom.Element;

public class ExtendedAttribute {

    private final String name;
    private final String value;

    ExtendedAttribute(Element element) {
        name = element.getAttribute("Name");
        value = element.getAttribute("Value");
    }

    String getName() {
        return name;
    }

    public String getVValue() {
        return value;
    }
}
