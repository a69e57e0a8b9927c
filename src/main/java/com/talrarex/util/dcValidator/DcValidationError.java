package com.talrarex.util.dcValidator;

/** A data chooser value that failed validation: the chooser, and the mapped element that disagrees, if any. */
public class DcValidationError {

    private final String name;
    private final String mappedEl;

    public DcValidationError(String name) {
        this(name, null);
    }

    public DcValidationError(String name, String mappedEl) {
        this.name = name;
        this.mappedEl = mappedEl;
    }
}
