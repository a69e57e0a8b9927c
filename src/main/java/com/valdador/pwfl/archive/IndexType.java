package com.valdador.pwfl.archive;

/** The value type of an index: integer is LONG, float DOUBLE, date DATE, anything else (string, list) STRING. */
public enum IndexType {
    DOUBLE, LONG, DATE, STRING;

    public static IndexType of(String type) {
        if ("integer".equalsIgnoreCase(type)) {
            return LONG;
        }
        if ("float".equalsIgnoreCase(type)) {
            return DOUBLE;
        }
        if ("date".equalsIgnoreCase(type)) {
            return DATE;
        }
        return STRING;
    }
}
