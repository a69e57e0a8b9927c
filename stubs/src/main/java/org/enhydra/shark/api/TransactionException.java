/* Stand-in for Enhydra Shark's org.enhydra.shark.api.TransactionException (the engine is not served). */
package org.enhydra.shark.api;

public class TransactionException extends RootException {

    public TransactionException(String message, Throwable cause) {
        super(message, cause);
    }
}
