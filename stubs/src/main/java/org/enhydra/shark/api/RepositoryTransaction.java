/*
 * Stand-in for Enhydra Shark's org.enhydra.shark.api.RepositoryTransaction (the engine is not served). The
 * XPDL repository of the stand-in is a folder of files, so the transaction holds no resource.
 */
package org.enhydra.shark.api;

public class RepositoryTransaction {

    public void commit() throws TransactionException {
    }

    public void rollback() throws TransactionException {
    }

    public void release() {
    }
}
