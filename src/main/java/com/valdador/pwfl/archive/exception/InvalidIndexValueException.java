/*
 * An unchecked error for an index value that the index's type cannot take, carrying both the value
 * and the index definition.
 */
package com.valdador.pwfl.archive.exception;

import com.valdador.pwfl.archive.DocumentClassIndex;

/** A value that the index's type cannot take. */
public class InvalidIndexValueException extends RuntimeException {

    private final Object value;
    private final DocumentClassIndex index;

    public InvalidIndexValueException(String message, Object value, DocumentClassIndex index) {
        // The value and the index's name are appended to the message, for example "bad number: abc
        // (Amount)", so the index must not be null.
        super(message + ": " + value + " (" + index.getName() + ")");
        this.value = value;
        this.index = index;
    }

    public Object getValue() {
        return value;
    }

    public DocumentClassIndex getIndex() {
        return index;
    }
}
