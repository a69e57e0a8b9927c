/*
 * Stand-in for Enhydra Shark's org.enhydra.shark.api.SharkTransaction (the engine is not served): one JDBC
 * connection of the project's database, without auto-commit, that the engine's work in a transaction uses.
 */
package org.enhydra.shark.api;

import java.sql.Connection;
import java.sql.SQLException;

import com.valdador.pwfl.database.DBUtils;

/**
 * Lazily opens one database connection with auto-commit off; commit and rollback skip an unopened
 * one, and release passes it to DBUtils.closeConnection and drops it, so getConnection then opens
 * another.
 */
public class SharkTransaction {

    private Connection connection;

    public synchronized Connection getConnection() throws TransactionException {
        if (connection == null) {
            try {
                connection = DBUtils.connectToDB();
                connection.setAutoCommit(false);
            } catch (SQLException e) {
                throw new TransactionException("Cannot open the transaction", e);
            }
        }
        return connection;
    }

    public synchronized void commit() throws TransactionException {
        try {
            if (connection != null) {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new TransactionException("Commit failed", e);
        }
    }

    public synchronized void rollback() throws TransactionException {
        try {
            if (connection != null) {
                connection.rollback();
            }
        } catch (SQLException e) {
            throw new TransactionException("Rollback failed", e);
        }
    }

    public synchronized void release() {
        DBUtils.closeConnection(connection);
        connection = null;
    }
}
