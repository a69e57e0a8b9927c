package com.talrarex.util;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.enhydra.shark.Shark;
import org.springframework.web.context.ContextLoaderListener;

/**
 * Starts the application: configures the workflow engine from the settings file that the context
 * parameter Shark_Conf names, starts the Spring root context, then configures PlusWorkflow.
 */
public class PlusWorkflowStartListener extends ContextLoaderListener {

    @Override
    public void contextInitialized(ServletContextEvent event) {
        ServletContext servletContext = event.getServletContext();
        File config = new File(servletContext.getInitParameter("Shark_Conf"));
        if (!config.isAbsolute()) {
            config = new File(servletContext.getRealPath("/" + config.getPath()));
        }
        Shark.configure(config.getAbsolutePath());
        super.contextInitialized(event);
        PlusWorkflow.configure(servletContext);
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        PlusWorkflow.shutdown();
        super.contextDestroyed(event);
    }
}
