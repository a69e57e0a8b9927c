/*
 * Stand-in for Enhydra Shark's org.enhydra.shark.xpdl.elements.BasicType (the engine is not served): a basic
 * data type (STRING, INTEGER, FLOAT, BOOLEAN, DATETIME, ...), read from the XPDL XML. Only the members the
 * project calls.
 */
package org.enhydra.shark.xpdl.elements;

import org.w3c.dom.Element;

public class BasicType {

    private final String type;

    BasicType(Element element) {
        type = element != null ? element.getAttribute("Type") : "";
    }

    /** The basic type's name, "" when the data type is not a basic type. */
    public String getType() {
        return type;
    }
}
