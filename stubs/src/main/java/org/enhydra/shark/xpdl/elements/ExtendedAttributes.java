/*
 * Stand-in for Enhydra Shark's org.enhydra.shark.xpdl.elements.ExtendedAttributes (the engine is not served):
 * the extended attributes of an element, read from the XPDL XML. Only the members the project calls.
 */
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLUtil;
import org.w3c.dom.Element;

public class ExtendedAttributes extends XMLCollection<ExtendedAttribute> {

    ExtendedAttributes(Element parent) {
        for (Element element : XMLUtil.children(parent, "ExtendedAttributes", "ExtendedAttribute")) {
            elements.add(new ExtendedAttribute(element));
        }
    }

    /** The first extended attribute of the given name, or null. */
    public ExtendedAttribute getFirstExtendedAttributeForName(String name) {
        for (ExtendedAttribute attribute : elements) {
            if (attribute.getName().equals(name)) {
                return attribute;
            }
        }
        return null;
    }

    /** Whether an extended attribute of the given name is present. */
    public boolean containsElement(String name) {
        return getFirstExtendedAttributeForName(name) != null;
    }
}
