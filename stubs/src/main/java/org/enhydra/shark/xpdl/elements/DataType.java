/*
 * Stand-in for Enhydra Shark's org.enhydra.shark.xpdl.elements.DataType (the engine is not served): the type of
 * a data field, read from the XPDL XML. Only the members the project calls.
 */
package org.enhydra.shark.xpdl.elements;

import org.w3c.dom.Element;

public class DataType {

    private final DataTypes dataTypes;

    DataType(Element element) {
        dataTypes = new DataTypes(element);
    }

    public DataTypes getDataTypes() {
        return dataTypes;
    }
}
