package com.talrarex.util.dcValidator;

import java.util.HashMap;
import java.util.Map;

import com.valdador.pwfl.component.Parameters;

/**
 * A data chooser value of a form to validate: the chooser's name and class (servlet), the value of its root
 * mapping, the form's criteria and custom keys, its other mappings, and the activity of the form. A
 * complex table's chooser has a component declaration and its parameters; a simple form's has none.
 */
public class DataChooserToValidate {

    String name;
    String value;
    String servlet;
    String rootMapping;
    String activityId;
    Map<String, String> criteria = new HashMap<String, String>();
    Map<String, String> customKeys = new HashMap<String, String>();
    Map<String, Mapping> mappings = new HashMap<String, Mapping>();
    Object componentDeclaration;
    Parameters parameters;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getServlet() {
        return servlet;
    }

    public String getActivityId() {
        return activityId;
    }

    public Map<String, String> getCriteria() {
        return criteria;
    }

    public Map<String, String> getCustomKeys() {
        return customKeys;
    }

    public Map<String, Mapping> getMappings() {
        return mappings;
    }

    public Object getComponentDeclaration() {
        return componentDeclaration;
    }

    public Parameters getParameters() {
        return parameters;
    }
}
