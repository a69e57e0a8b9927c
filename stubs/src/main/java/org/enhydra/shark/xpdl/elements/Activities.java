/*
 * Stand-in for Enhydra Shark's org.enhydra.shark.xpdl.elements.Activities (the engine is not served): the
 * activities of a process, read from the XPDL XML. Only the members the project calls.
 */
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLUtil;
import org.w3c.dom.Element;

public class Activities extends XMLCollection<Activity> {

    Activities(Element processElement) {
        for (Element element : XMLUtil.children(processElement, "Activities", "Activity")) {
            elements.add(new Activity(element));
        }
    }
}
