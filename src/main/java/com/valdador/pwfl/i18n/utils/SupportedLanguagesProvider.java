package com.valdador.pwfl.i18n.utils;

import org.springframework.stereotype.Component;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

/** The languages of the application, from the system parameter SUPPORTED_LOCALES (language codes joined by ';'). */
@Component
public class SupportedLanguagesProvider {

    public String getSupportedLocalesParam() {
        return SystemProperties.getString(DefinedSystemParameter.SUPPORTED_LOCALES);
    }
}
