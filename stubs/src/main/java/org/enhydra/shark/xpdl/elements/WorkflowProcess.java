/*
 * Stand-in for Enhydra Shark's org.enhydra.shark.xpdl.elements.WorkflowProcess (the engine is not served): a
 * process definition, read from the XPDL XML. Only the members the project calls.
 */
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.xpdl.XMLUtil;
import org.w3c.dom.Element;

public class WorkflowProcess {

    private final Package pkg;
    private final String id;
    private final String name;
    private final Participants participants;
    private final DataFields dataFields;
    private final Activities activities;
    private final List<Transition> transitions = new ArrayList<Transition>();
    private final List<Application> applications = new ArrayList<Application>();

    WorkflowProcess(Element element, Package pkg) {
        for (Element transition : XMLUtil.children(element, "Transitions", "Transition")) {
            transitions.add(new Transition(transition));
        }
        for (Element application : XMLUtil.children(element, "Applications", "Application")) {
            applications.add(new Application(application));
        }
        this.pkg = pkg;
        id = element.getAttribute("Id");
        name = element.getAttribute("Name");
        participants = new Participants(element);
        dataFields = new DataFields(element);
        activities = new Activities(element);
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

    /** The process's data field of the given id, or null. */
    public DataField getDataField(String dataFieldId) {
        return dataFields.getDataField(dataFieldId);
    }

    /** The variables the process sees by id: the package's data fields, then the process's own. */
    public Map getAllVariables() {
        Map<String, DataField> variables = new LinkedHashMap<String, DataField>();
        for (DataField dataField : pkg.getDataFields().toElements()) {
            variables.put(dataField.getId(), dataField);
        }
        for (DataField dataField : dataFields.toElements()) {
            variables.put(dataField.getId(), dataField);
        }
        return variables;
    }

    public Package getPackage() {
        return pkg;
    }

    public List<Transition> getTransitions() {
        return transitions;
    }

    /** The application of the given id, the process's own before the package's, or null. */
    public Application getApplication(String applicationId) {
        for (Application application : applications) {
            if (application.getId().equals(applicationId)) {
                return application;
            }
        }
        return pkg.getApplication(applicationId);
    }

    public Activities getActivities() {
        return activities;
    }

    /** The activity of the given id, or null. */
    public Activity getActivity(String activityId) {
        for (Activity activity : activities.toElements()) {
            if (activity.getId().equals(activityId)) {
                return activity;
            }
        }
        return null;
    }
}
