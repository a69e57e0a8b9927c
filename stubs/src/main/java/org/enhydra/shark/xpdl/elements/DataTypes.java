/*
 * Stand-in for Enhydra Shark's org.enhydra.shark.xpdl.elements.DataTypes (the engine is not served): the choice
 * of a data type (only the basic type is read), read from the XPDL XML. Only the members the project calls.
 */
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLUtil;
import org.w3c.dom.Element;

public class DataTypes {

    private final BasicType basicType;

    DataTypes(Element dataTypeElement) {
        basicType = new BasicType(XMLUtil.child(dataTypeElement, "BasicType"));
    }

    public BasicType getBasicType() {
        return basicType;
    }
}
