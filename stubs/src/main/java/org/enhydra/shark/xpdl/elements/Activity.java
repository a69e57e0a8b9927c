/*
 * Stand-in for Enhydra Shark's org.enhydra.shark.xpdl.elements.Activity (the engine is not served): an activity
 * definition, read from the XPDL XML. Only the members the project calls.
 */
package org.enhydra.shark.xpdl.elements;

import java.util.ArrayList;
import java.util.List;

import org.enhydra.shark.xpdl.XMLUtil;
import org.w3c.dom.Element;

public class Activity {

    private final String id;
    private final String name;
    private final String performer;
    private final ActivityTypes activityTypes;
    private final ExtendedAttributes extendedAttributes;
    private final List<Tool> tools = new ArrayList<Tool>();

    Activity(Element element) {
        extendedAttributes = new ExtendedAttributes(element);
        id = element.getAttribute("Id");
        name = element.getAttribute("Name");
        Element performerElement = XMLUtil.child(element, "Performer");
        performer = performerElement != null ? performerElement.getTextContent().trim() : "";
        activityTypes = new ActivityTypes(element);
        for (Element tool : XMLUtil.children(XMLUtil.child(element, "Implementation"), "Tool")) {
            tools.add(new Tool(tool));
        }
    }

    public ExtendedAttributes getExtendedAttributes() {
        return extendedAttributes;
    }

    /** The tools that a tool activity runs, in order (none for other activities). */
    public List<Tool> getTools() {
        return tools;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The id of the participant that performs the activity ("" when none). */
    public String getPerformer() {
        return performer;
    }

    /** The engine's activity type: 0 route, 1 no implementation, 2 tool, 3 subflow, 4 block. */
    public int getActivityType() {
        if (activityTypes.getImplementation() == null) {
            return XMLUtil.child(activityTypes.getElement(), "BlockActivity") != null ? 4 : 0;
        }
        ImplementationTypes types = activityTypes.getImplementation().getImplementationTypes();
        if (types.getSubFlow() != null) {
            return 3;
        }
        return types.hasTools() ? 2 : 1;
    }

    public ActivityTypes getActivityTypes() {
        return activityTypes;
    }
}
