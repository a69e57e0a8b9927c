package com.talrarex.security.authentication;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;

import com.talrarex.security.WorkflowPrincipal;
import com.talrarex.util.SessionManager;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

/** The common part of the login checks: on success the session holds the user. */
public abstract class AbstractAuthenticator {

    protected final WorkflowPrincipal principal;
    protected final String username;
    protected final AuthenticationInterceptor interceptor = new AuthenticationInterceptor();
    protected final AuthenticationInterceptor.LoginType loginType;
    protected final boolean domainLogin;
    private final HttpSession session;
    private final boolean universalPassword;

    public AbstractAuthenticator(WorkflowPrincipal principal, HttpSession session,
            AuthenticationInterceptor.LoginType loginType) {
        this.principal = principal;
        this.username = principal.getUsername();
        this.session = session;
        this.loginType = loginType;
        this.domainLogin = StringUtils.isNotEmpty(principal.getDomainName());
        String universal = SystemProperties.getString(DefinedSystemParameter.UNIVERSAL_PASSWORD);
        this.universalPassword = StringUtils.isNotEmpty(universal) && universal.equals(principal.getPassword());
    }

    /** Whether the password given at login is the configured universal password (none by default). */
    public boolean isUniversalPassword() {
        return universalPassword;
    }

    public abstract boolean authenticate();

    /** Keeps the logged user and password in the session and registers the session with the user. */
    protected void authenticationSuccess() {
        session.setAttribute("username", principal.getUsername());
        session.setAttribute("password", principal.getPassword());
        SessionManager.registrateUser(session);
    }
}
