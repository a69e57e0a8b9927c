package com.talrarex.PlusEFaktura.util.emailtopdf;

import java.util.HashMap;
import java.util.Map;

/** The values of the ${name} fields of a mail-as-PDF template. */
public class EmailToPdfMapping {

    private final Map<String, String> values = new HashMap<String, String>();

    public void addValue(final EmailProperty property, final String value) {
        values.put(property.getName(), value == null ? "" : value);
    }

    public Map<String, String> getValues() {
        return values;
    }
}
