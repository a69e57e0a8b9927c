package com.talrarex.util.dcValidator;

/** Checks a data chooser value of a form against what the chooser returns. */
public interface DCValidator {

    boolean validate();

    DcValidationError getValidationError();
}
