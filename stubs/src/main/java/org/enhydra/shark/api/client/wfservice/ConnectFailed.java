/* Stand-in for Enhydra Shark's org.enhydra.shark.api.client.wfservice.ConnectFailed (the engine is not served). */
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.client.wfbase.BaseException;

public class ConnectFailed extends BaseException {

    public ConnectFailed(String message) {
        super(message);
    }
}
