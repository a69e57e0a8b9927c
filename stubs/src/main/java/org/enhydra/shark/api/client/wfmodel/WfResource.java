/*
 * Stand-in for Enhydra Shark's org.enhydra.shark.api.client.wfmodel.WfResource (the engine is not served): a
 * user as the engine's resource. Only the members the project calls.
 */
package org.enhydra.shark.api.client.wfmodel;

import org.enhydra.shark.api.SharkTransaction;

public class WfResource {

    private final String key;

    public WfResource(String key) {
        this.key = key;
    }

    /** The user name. */
    public String resource_key(SharkTransaction t) {
        return key;
    }
}
