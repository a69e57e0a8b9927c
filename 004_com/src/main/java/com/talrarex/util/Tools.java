package com.talrarex.util;

/** Small helpers shared by the platform. */
public class Tools {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
