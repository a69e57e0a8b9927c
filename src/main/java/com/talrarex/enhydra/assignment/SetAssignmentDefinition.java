package com.talrarex.enhydra.assignment;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;

/**
 * The SET_ASSIGNMENT extended attribute of an activity: entries key=value (separated by new lines, ';' or ',')
 * whose values name process variables. Keys: newAssignment (user names), superior, superior_role (the superiors of
 * the users named), exception (users left out), and one unit filter of ou, ou_direct, ou_symbol, ou_direct_symbol.
 */
public class SetAssignmentDefinition {

    public static final String ATTRIBUTE_NAME = "SET_ASSIGNMENT";

    private final Map<String, String> entries = new LinkedHashMap<String, String>();

    /** The definition of the activity's SET_ASSIGNMENT attribute, or null when it has none. */
    public static SetAssignmentDefinition parse(ExtendedAttributes attributes) {
        ExtendedAttribute attribute = attributes.getFirstExtendedAttributeForName(ATTRIBUTE_NAME);
        if (attribute == null) {
            return null;
        }
        SetAssignmentDefinition definition = new SetAssignmentDefinition();
        for (String entry : attribute.getVValue().split("[\\r\\n;,]+")) {
            int equals = entry.indexOf('=');
            if (equals > 0) {
                definition.entries.put(entry.substring(0, equals).trim(), entry.substring(equals + 1).trim());
            }
        }
        return definition;
    }

    public boolean hasNewAssignment() {
        return has("newAssignment");
    }

    public String getNewAssignment() {
        return entries.get("newAssignment");
    }

    public boolean hasSuperior() {
        return has("superior");
    }

    public String getSuperior() {
        return entries.get("superior");
    }

    public boolean hasSuperiorRole() {
        return has("superior_role");
    }

    public String getSuperiorRole() {
        return entries.get("superior_role");
    }

    public boolean hasException() {
        return has("exception");
    }

    public String getException() {
        return entries.get("exception");
    }

    /** The first of the keys (in the order given) that the definition has, with its value; null when none. */
    public Map.Entry<String, String> getFirstEntry(String... keys) {
        for (String key : keys) {
            if (has(key)) {
                return new AbstractMap.SimpleImmutableEntry<String, String>(key, entries.get(key));
            }
        }
        return null;
    }

    private boolean has(String key) {
        String value = entries.get(key);
        return value != null && !value.isEmpty();
    }
}
