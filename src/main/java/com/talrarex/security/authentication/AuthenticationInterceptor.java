/*
 * Logs a login attempt before it is checked, naming the user and either the LDAP domain or the
 * login type. Neither hook changes the principal or can refuse the login.
 */
package com.talrarex.security.authentication;

import org.apache.log4j.Logger;

import com.talrarex.security.WorkflowPrincipal;

/** Called before each login check, with the way the user logs in. */
public class AuthenticationInterceptor {
    private static final Logger log = Logger.getLogger(AuthenticationInterceptor.class);

    public enum LoginType {
        SYSTEM, LDAP
    }

    public void beforeLdapLogin(WorkflowPrincipal principal) {
        log.info("Logowanie LDAP: " + principal.getUsername() + ", domena: " + principal.getDomainName());
    }

    public void beforeSystemLogin(WorkflowPrincipal principal, LoginType loginType) {
        log.info("Logowanie do systemu: " + principal.getUsername() + " (" + loginType + ")");
    }
}
