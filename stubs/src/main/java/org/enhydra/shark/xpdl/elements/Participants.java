/*
 * Stand-in for Enhydra Shark's org.enhydra.shark.xpdl.elements.Participants (the engine is not served): the
 * participants of a package or process, read from the XPDL XML. Only the members the project calls.
 */
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLUtil;
import org.w3c.dom.Element;

public class Participants extends XMLCollection<Participant> {

    Participants(Element parent) {
        for (Element element : XMLUtil.children(parent, "Participants", "Participant")) {
            elements.add(new Participant(element));
        }
    }
}
