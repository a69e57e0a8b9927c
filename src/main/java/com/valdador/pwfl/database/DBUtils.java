package com.valdador.pwfl.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The one place that makes the database connection source from the engine settings (DB.Url, DB.User,
 * DB.Password); the Spring context, Hibernate and the JNDI name PlusWorkflowResource all hand on this one.
 */
public class DBUtils {
    private static final Logger log = Logger.getLogger(DBUtils.class);

    private static DataSource dataSource;

    public static synchronized DataSource getDataSource() {
        if (dataSource == null) {
            Properties settings = Shark.getInstance().getProperties();
            dataSource = new DriverManagerDataSource(settings.getProperty("DB.Url"),
                    settings.getProperty("DB.User"), settings.getProperty("DB.Password"));
        }
        return dataSource;
    }

    public static Connection connectToDB() throws SQLException {
        return getDataSource().getConnection();
    }

    public static void closeConnection(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                log.error(e.getMessage(), e);
            }
        }
    }
}
