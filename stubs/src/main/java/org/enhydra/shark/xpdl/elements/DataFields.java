/*
 * Stand-in for Enhydra Shark's org.enhydra.shark.xpdl.elements.DataFields (the engine is not served): the data
 * fields (variables) of a package or process, read from the XPDL XML. Only the members the project calls.
 */
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLUtil;
import org.w3c.dom.Element;

public class DataFields extends XMLCollection<DataField> {

    DataFields(Element parent) {
        for (Element element : XMLUtil.children(parent, "DataFields", "DataField")) {
            elements.add(new DataField(element));
        }
    }

    /** The data field of the given id, or null. */
    public DataField getDataField(String id) {
        for (DataField dataField : elements) {
            if (dataField.getId().equals(id)) {
                return dataField;
            }
        }
        return null;
    }
}
