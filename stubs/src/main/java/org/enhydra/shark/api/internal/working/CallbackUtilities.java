/*
 * Stand-in for Enhydra Shark's org.enhydra.shark.api.internal.working.CallbackUtilities (the engine is not
 * served): what the engine hands its plug-ins when it configures them (the engine settings).
 */
package org.enhydra.shark.api.internal.working;

import java.util.Properties;

public class CallbackUtilities {

    private final Properties properties;

    public CallbackUtilities(Properties properties) {
        this.properties = properties;
    }

    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    public Properties getProperties() {
        return properties;
    }
}
