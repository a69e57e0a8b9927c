package com.talrarex.util.scheduledTasks.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a static method that can run as a scheduled task; name and description are message keys of
 * the translator's bundle.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AdvancedTask
{
	String name();

	String description();

	boolean cancelable();

	Translator translator();

	enum Translator
	{
		I18NCUSTOM
	}
}
