package com.valdador.pwfl.hook;

import org.springframework.stereotype.Component;

import com.valdador.pwfl.util.SpringContext;

/** The hooks through which a deployment changes the platform's decisions: each hook type is a bean. */
@Component
public class HookRegistry {

    /** The hook of the given type (the primary bean of the type when there are several). */
    public <T> T invoke(Class<T> hookType) {
        return SpringContext.getBean(hookType);
    }
}
