package com.valdador.pwfl.workflow.form.datachooser;

import java.util.HashMap;
import java.util.Map;

import com.valdador.pwfl.component.Parameters;

/** A copy of a data chooser's component parameters, equal to another copy of the same values. */
public class DataChooserParameters {

    private final Map<String, Object> values;

    public DataChooserParameters(Parameters parameters) {
        values = parameters == null ? new HashMap<String, Object>() : new HashMap<String, Object>(parameters);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DataChooserParameters && values.equals(((DataChooserParameters) obj).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
