/* Stand-in for Enhydra Shark's org.enhydra.shark.api.client.wfbase.BaseException (the engine is not served). */
package org.enhydra.shark.api.client.wfbase;

import org.enhydra.shark.api.RootException;

public class BaseException extends RootException {

    public BaseException(String message) {
        super(message, null);
    }

    public BaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
