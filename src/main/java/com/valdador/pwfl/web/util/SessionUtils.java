/*
 * Both getters read attributes of the HTTP session of the request bound to the current thread, and
 * getSession creates that session when none exists. Outside a request, currentRequestAttributes
 * throws IllegalStateException.
 */
package com.valdador.pwfl.web.util;

import javax.servlet.http.HttpSession;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/** The logged user of the current request's session. */
public class SessionUtils {

    public static String getLoggedUserName() {
        // Null when the attribute was never set in this session.
        return (String) getSession().getAttribute("username");
    }

    public static String getLoggedUserPassword() {
        return (String) getSession().getAttribute("password");
    }

    private static HttpSession getSession() {
        return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest().getSession();
    }
}
