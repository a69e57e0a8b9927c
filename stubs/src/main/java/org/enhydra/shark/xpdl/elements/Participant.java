/*
 * Stand-in for Enhydra Shark's org.enhydra.shark.xpdl.elements.Participant (the engine is not served): a
 * participant (role), read from the XPDL XML. Only the members the project calls.
 */
package org.enhydra.shark.xpdl.elements;

import org.w3c.dom.Element;

public class Participant {

    private final String id;
    private final String name;

    Participant(Element element) {
        id = element.getAttribute("Id");
        name = element.getAttribute("Name");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
