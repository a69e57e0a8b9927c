/*
 * Stand-in for Enhydra Shark's org.enhydra.shark.api.internal.repositorypersistence.RepositoryException (the
 * engine is not served).
 */
package org.enhydra.shark.api.internal.repositorypersistence;

import org.enhydra.shark.api.RootException;

public class RepositoryException extends RootException {

    public RepositoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
