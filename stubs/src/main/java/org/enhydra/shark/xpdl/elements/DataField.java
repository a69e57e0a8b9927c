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
    private final String initialValue;

    DataField(Element element) {
        id = element.getAttribute("Id");
        name = element.getAttribute("Name");
        dataType = new DataType(XMLUtil.child(element, "DataType"));
        extendedAttributes = new ExtendedAttributes(element);
        Element initialValueElement = XMLUtil.child(element, "InitialValue");
        initialValue = initialValueElement != null ? initialValueElement.getTextContent().trim() : null;
    }

    /** The initial value's text, or null when the field has none. */
    public String getInitialValue() {
        return initialValue;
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
