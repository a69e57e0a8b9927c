package com.valdador.pwfl.administration.configuration;

/**
 * The system parameters that the platform reads, with their defaults. A row of the table
 * pm_systemparameters with the parameter's name overrides its default.
 */
public enum DefinedSystemParameter {
    CASE_SENSITIVE_LOGIN("false"),
    SINGLE_SESSION("false"),
    CACHE_DATACHOOSER_LIMIT("1000"),
    CACHE_DATACHOOSER_EXPIREAFTER("60"),
    EMPTY_TASK_USER_NAME(""),
    UNIVERSAL_PASSWORD(""),
    SUPPORTED_LOCALES("pl;en");

    private final String defaultValue;

    DefinedSystemParameter(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** The parameter's name (its row's name in pm_systemparameters). */
    public String getKey() {
        return name();
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
