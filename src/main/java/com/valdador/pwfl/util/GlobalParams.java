package com.valdador.pwfl.util;

import javax.servlet.ServletContext;

/** The web application's servlet context, kept at start for code that has no request. */
public class GlobalParams {

    private static ServletContext servletContext;

    public static void setServletContext(ServletContext context) {
        servletContext = context;
    }

    public static ServletContext getServletContext() {
        return servletContext;
    }
}
