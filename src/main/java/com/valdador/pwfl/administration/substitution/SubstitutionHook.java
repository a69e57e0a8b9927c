package com.valdador.pwfl.administration.substitution;

import org.springframework.stereotype.Component;

/**
 * The hook that decides whether a user's substitutes get the user's activities of a process definition (through
 * HookRegistry). This default lets them; a deployment may register a primary bean of a subclass.
 */
@Component
public class SubstitutionHook {

    public boolean shouldAssign(String userName, String processDefinitionId) {
        return true;
    }
}
