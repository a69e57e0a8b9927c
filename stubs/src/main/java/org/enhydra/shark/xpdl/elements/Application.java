/*
 * Stand-in for Enhydra Shark's org.enhydra.shark.xpdl.elements.Application (the engine is not served): an
 * application that tools run (its formal parameters' modes and its extended attributes), read from the XPDL XML.
 */
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import java.util.List;

import org.enhydra.shark.xpdl.XMLUtil;
import org.w3c.dom.Element;

public class Application {

    private final String id;
    private final List<String> formalParameterModes = new ArrayList<String>();
    private final ExtendedAttributes extendedAttributes;

    Application(Element element) {
        id = element.getAttribute("Id");
        for (Element parameter : XMLUtil.children(element, "FormalParameters", "FormalParameter")) {
            formalParameterModes.add(parameter.getAttribute("Mode"));
        }
        extendedAttributes = new ExtendedAttributes(element);
    }

    public String getId() {
        return id;
    }

    /** The modes (IN, OUT, INOUT) of the formal parameters, in order. */
    public List<String> getFormalParameterModes() {
        return formalParameterModes;
    }

    public ExtendedAttributes getExtendedAttributes() {
        return extendedAttributes;
    }
}
