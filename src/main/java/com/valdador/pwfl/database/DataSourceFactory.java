package com.valdador.pwfl.database;

import javax.sql.DataSource;

/** The platform connection pool under the name the e-invoice module uses; it is the one of DBUtils. */
public class DataSourceFactory {

    public static DataSource getDataSource() {
        return DBUtils.getDataSource();
    }
}
