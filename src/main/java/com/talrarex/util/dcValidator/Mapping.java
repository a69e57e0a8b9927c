package com.talrarex.util.dcValidator;

/**
 * One mapping of a data chooser: the column of the chooser's row (mappingId), the form element it fills
 * (mappedEl) and that element's current value.
 */
public class Mapping {

    private final String mappingId;
    private final String mappedEl;
    private final String value;

    public Mapping(String mappingId, String mappedEl, String value) {
        this.mappingId = mappingId;
        this.mappedEl = mappedEl;
        this.value = value;
    }

    public String getMappingId() {
        return mappingId;
    }

    public String getMappedEl() {
        return mappedEl;
    }

    public String getValue() {
        return value;
    }
}
