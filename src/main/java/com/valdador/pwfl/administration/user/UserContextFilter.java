/*
 * Servlet filter that, for each request, binds a User built from the session's username attribute
 * to UserContext and clears the binding once the chain returns or throws.
 */
package com.valdador.pwfl.administration.user;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/** Binds the user that the request's session holds to UserContext for the time of the request. */
public class UserContextFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // Passing false means no session is created for a request that has none; in that case
        // nothing is bound.
        HttpSession session = ((HttpServletRequest) request).getSession(false);
        String username = session == null ? null : (String) session.getAttribute("username");
        if (username != null) {
            // Only the name is set on this in-memory User, which is not loaded from the database,
            // so its other fields keep their defaults.
            User user = new User();
            user.setUserName(username);
            UserContext.bind(user);
        }
        try {
            chain.doFilter(request, response);
        } finally {
            UserContext.unbind();
        }
    }

    @Override
    public void destroy() {
    }
}
