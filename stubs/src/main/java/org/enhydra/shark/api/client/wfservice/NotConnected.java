/* Stand-in for Enhydra Shark's org.enhydra.shark.api.client.wfservice.NotConnected (the engine is not served). */
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.client.wfbase.BaseException;

public class NotConnected extends BaseException {

    public NotConnected(String message) {
        super(message);
    }
}
