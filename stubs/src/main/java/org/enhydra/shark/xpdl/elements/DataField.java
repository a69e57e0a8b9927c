/*
 * Stand-in for Enhydra Shark's org.enhydra.shark.xpdl.elements.DataField (the engine is not served): a data
 * field (variable), read from the XPDL XML. Only the members the project calls.
 */
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLUtil;
import org.w3c.dom.Element;

public class DataField {

    private final String id;
    private final String name;
    private final DataType dataType;
    private final ExtendedAttributes extendedAttributes;

    DataField(Element element) {
        id = element.getAttribute("Id");
        name = element.getAttribute("Name");
        dataType = new DataType(XMLUtil.child(element, "DataType"));
        extendedAttributes = new ExtendedAttributes(element);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public ExtendedAttributes getExtendedAttributes() {
        return extendedAttributes;
    }
}
