package com.valdador.pwfl.transaction;

import java.util.concurrent.Callable;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.springframework.stereotype.Component;

/**
 * The engine transaction bound to the current thread. {@link #execute(Callable)} runs work in the bound transaction,
 * or in a new one that it binds, commits (rolls back on failure) and releases. The engine binds its own
 * transaction while it runs a tool, so that the services a tool calls work in the engine's transaction.
 */
@Component
public class SharkTransactionManager {

    private static final ThreadLocal<SharkTransaction> CURRENT = new ThreadLocal<SharkTransaction>();

    /** The transaction bound to the current thread. */
    public SharkTransaction getSharkTransaction() {
        return current();
    }

    /** The transaction bound to the current thread. */
    public static SharkTransaction current() {
        SharkTransaction transaction = CURRENT.get();
        if (transaction == null) {
            throw new IllegalStateException("No engine transaction is bound to the thread");
        }
        return transaction;
    }

    /** Binds the transaction (null unbinds) and returns the one bound before. */
    public static SharkTransaction bind(SharkTransaction transaction) {
        SharkTransaction previous = CURRENT.get();
        if (transaction == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(transaction);
        }
        return previous;
    }

    public static <T> T execute(Callable<T> work) throws Exception {
        if (CURRENT.get() != null) {
            return work.call();
        }
        SharkTransaction transaction = Shark.getInstance().createTransaction();
        CURRENT.set(transaction);
        try {
            T result = work.call();
            transaction.commit();
            return result;
        } catch (Exception | Error e) {
            transaction.rollback();
            throw e;
        } finally {
            CURRENT.remove();
            transaction.release();
        }
    }
}
