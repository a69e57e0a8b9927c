/* Stand-in for Enhydra Shark's org.enhydra.shark.api.RootException (the engine is not served). */
package org.enhydra.shark.api;

public class RootException extends Exception {

    public RootException(String message, Throwable cause) {
        super(message, cause);
    }
}
