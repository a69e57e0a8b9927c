/*
 * Stand-in for Enhydra Shark's org.enhydra.shark.xpdl.elements.Tool (the engine is not served): one tool of a
 * tool activity (the application it runs and its actual parameters), read from the XPDL XML.
 */
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import java.util.List;

import org.enhydra.shark.xpdl.XMLUtil;
import org.w3c.dom.Element;

public class Tool {

    private final String id;
    private final List<String> actualParameters = new ArrayList<String>();

    Tool(Element element) {
        id = element.getAttribute("Id");
        for (Element parameter : XMLUtil.children(element, "ActualParameters", "ActualParameter")) {
            actualParameters.add(parameter.getTextContent().trim());
        }
    }

    /** The id of the application that the tool runs. */
    public String getId() {
        return id;
    }

    /** The actual parameters' texts (variable ids), in order. */
    public List<String> getActualParameters() {
        return actualParameters;
    }
}
