/*
 * Handles a login POST: it checks that a user name and a password were sent, builds a principal
 * and picks the LDAP authenticator when a non-blank domain is given, the system authenticator
 * otherwise. On success it writes the user name back as plain text. Any refusal, including missing
 * parameters, ends in 401.
 */
package com.talrarex.servlet.authorization;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

import com.talrarex.security.WorkflowPrincipal;
import com.talrarex.security.authentication.AbstractAuthenticator;
import com.talrarex.security.authentication.AuthenticationInterceptor;
import com.talrarex.security.authentication.LdapAuthenticator;
import com.talrarex.security.authentication.SharkAuthenticator;

/**
 * Logs a user in: parameters username, password and, for a login through an LDAP domain, domain. Answers 200
 * when the session now holds the user, 401 when the login is refused.
 */
public class UserAuthorizationServlet extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String username = request.getParameter("username");
        String password = request.getParameter("password");
        // An empty password passes this check and is left to the authenticator; only an absent
        // password parameter is refused here.
        if (StringUtils.isEmpty(username) || password == null) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        // trimToNull turns a blank or absent domain into null, and that null selects the system
        // login below; for example, domain "  " gives a system login.
        WorkflowPrincipal principal = new WorkflowPrincipal(username, password,
                StringUtils.trimToNull(request.getParameter("domain")));
        AbstractAuthenticator authenticator = principal.getDomainName() != null
                ? new LdapAuthenticator(principal, request.getSession())
                : new SharkAuthenticator(principal, request.getSession(), AuthenticationInterceptor.LoginType.SYSTEM);
        if (authenticator.authenticate()) {
            response.setContentType("text/plain;charset=UTF-8");
            response.getWriter().write(principal.getUsername());
        } else {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }
}
