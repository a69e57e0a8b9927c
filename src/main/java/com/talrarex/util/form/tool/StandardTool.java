package com.talrarex.util.form.tool;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a class as a standard tool of process definitions, with its description for the process designer. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface StandardTool {

    enum Type {
        JAVA_APPLICATION
    }

    String id();

    String name();

    String category();

    String description();

    String icon();

    Type type();
}
