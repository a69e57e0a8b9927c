/*
 * Passes each session creation and destruction event from the servlet container straight to
 * SessionManager's static onCreate and onDestroy.
 */
package com.talrarex.util;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/** Hands the container's session events to SessionManager. */
public class SessionListener implements HttpSessionListener {

    @Override
    public void sessionCreated(HttpSessionEvent event) {
        SessionManager.onCreate(event);
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent event) {
        SessionManager.onDestroy(event);
    }
}
