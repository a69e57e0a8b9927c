/*
 * Stand-in for Enhydra Shark's org.enhydra.shark.xpdl.elements.WorkflowProcesses (the engine is not served): the
 * processes of a package, read from the XPDL XML. Only the members the project calls.
 */
package org.enhydra.shark.xpdl.elements;

import org.enhydra.shark.xpdl.XMLCollection;
import org.enhydra.shark.xpdl.XMLUtil;
import org.w3c.dom.Element;

public class WorkflowProcesses extends XMLCollection<WorkflowProcess> {

    WorkflowProcesses(Element packageElement, Package pkg) {
        for (Element element : XMLUtil.children(packageElement, "WorkflowProcesses", "WorkflowProcess")) {
            elements.add(new WorkflowProcess(element, pkg));
        }
    }
}
