package com.valdador.pwfl.i18n.utils;

import org.springframework.context.ApplicationContext;

import com.valdador.pwfl.util.SpringContext;

/** The application's Spring context for the translation classes: the one context that SpringContext holds. */
public class SpringI18NUtils {

    public static ApplicationContext getContext() {
        return SpringContext.getInstance();
    }
}
