/*
 * Spring calls setApplicationContext when it creates this component and stores the context in a
 * static field that the static getters read. Until then getInstance returns null and both getBean
 * methods throw NullPointerException.
 */
package com.valdador.pwfl.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/** Static access to the application's one Spring context, for code that Spring does not create. */
@Component
public class SpringContext implements ApplicationContextAware {

    /**
     * Static so that code Spring does not create can reach it; a later call of the setter replaces
     * it.
     */
    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        context = applicationContext;
    }

    public static ApplicationContext getInstance() {
        return context;
    }

    public static <T> T getBean(Class<T> type) {
        return context.getBean(type);
    }

    public static Object getBean(String name) {
        return context.getBean(name);
    }
}
