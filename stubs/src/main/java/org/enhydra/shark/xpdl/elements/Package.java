/*
 * Stand-in for Enhydra Shark's org.enhydra.shark.xpdl.elements.Package (the engine is not served): an XPDL
 * package, read from the XPDL XML. Only the members the project calls.
 */
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import java.util.List;

import org.enhydra.shark.xpdl.XMLUtil;
import org.w3c.dom.Element;

public class Package {

    private final String id;
    private final String name;
    private final Participants participants;
    private final DataFields dataFields;
    private final WorkflowProcesses workflowProcesses;
    private final List<Application> applications = new ArrayList<Application>();

    public Package(Element element) {
        for (Element application : XMLUtil.children(element, "Applications", "Application")) {
            applications.add(new Application(application));
        }
        id = element.getAttribute("Id");
        name = element.getAttribute("Name");
        participants = new Participants(element);
        dataFields = new DataFields(element);
        workflowProcesses = new WorkflowProcesses(element, this);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Participants getParticipants() {
        return participants;
    }

    public DataFields getDataFields() {
        return dataFields;
    }

    public WorkflowProcesses getWorkflowProcesses() {
        return workflowProcesses;
    }

    /** The package's application of the given id, or null. */
    public Application getApplication(String applicationId) {
        for (Application application : applications) {
            if (application.getId().equals(applicationId)) {
                return application;
            }
        }
        return null;
    }

    /** The process of the given id, or null. */
    public WorkflowProcess getWorkflowProcess(String processId) {
        for (WorkflowProcess process : workflowProcesses.toElements()) {
            if (process.getId().equals(processId)) {
                return process;
            }
        }
        return null;
    }
}
