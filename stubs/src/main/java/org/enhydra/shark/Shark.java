/*
 * Stand-in for the Enhydra Shark workflow engine (org.enhydra.shark.Shark), which is not served by any
 * registry. It holds only the members that the project's files call: the engine settings read from the
 * engine settings file, the engine's transactions over the project's database, and the engine's client
 * handles (its process execution is WorkflowEngine).
 */
package org.enhydra.shark;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.enhydra.shark.api.RepositoryTransaction;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.client.wfservice.AdminInterface;
import org.enhydra.shark.api.client.wfservice.SharkConnection;

import com.valdador.pwfl.database.DBUtils;

public class Shark {

    private static Shark instance;

    private final Properties properties;

    private Shark(Properties properties) {
        this.properties = properties;
    }

    /**
     * Reads the engine settings file (Java properties). A system property of the same name as a setting
     * overrides it, so that a test run can point the engine at its own database.
     */
    public static synchronized void configure(String configFile) {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(configFile)) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read engine settings " + configFile, e);
        }
        for (String name : properties.stringPropertyNames()) {
            String override = System.getProperty(name);
            if (override != null) {
                properties.setProperty(name, override);
            }
        }
        configure(properties);
    }

    public static synchronized void configure(Properties properties) {
        instance = new Shark(properties);
    }

    public static synchronized Shark getInstance() {
        if (instance == null) {
            throw new IllegalStateException("The workflow engine is not configured");
        }
        return instance;
    }

    /** A copy of the engine settings. */
    public Properties getProperties() {
        Properties copy = new Properties();
        copy.putAll(properties);
        return copy;
    }

    /**
     * Whether the engine's user table holds the user (name matched without regard to case) with this
     * password.
     */
    public boolean validateUser(String username, String password) {
        Connection connection = null;
        try {
            connection = DBUtils.connectToDB();
            try (PreparedStatement statement = connection
                    .prepareStatement("SELECT passwd FROM usertable WHERE lower(userid) = lower(?)")) {
                statement.setString(1, username);
                try (ResultSet result = statement.executeQuery()) {
                    return result.next() && String.valueOf(result.getString(1)).equals(String.valueOf(password));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read the user table", e);
        } finally {
            DBUtils.closeConnection(connection);
        }
    }

    public SharkTransaction createTransaction() throws TransactionException {
        return new SharkTransaction();
    }

    public RepositoryTransaction createRepositoryTransaction() throws TransactionException {
        return new RepositoryTransaction();
    }

    public AdminInterface getAdminInterface() {
        return new AdminInterface();
    }

    /** A new (not yet connected) user connection. */
    public SharkConnection getSharkConnection() {
        return new SharkConnection();
    }

    /** The stand-in keeps no caches: its state is read from the database each time. */
    public void emptyCaches(SharkTransaction t) {
    }

    /** The stand-in locks no processes beyond its transaction's database locks. */
    public void unlockProcesses(SharkTransaction t) throws TransactionException {
    }
}
