package com.valdador.pwfl.database;

import org.hibernate.dialect.Dialect;

/** The SQL dialect of the database, handed over at start for the native SQL of the platform. */
public class NativeSqlUtils {

    private static Dialect dialect;

    public static void setDialect(Dialect databaseDialect) {
        dialect = databaseDialect;
    }

    public static Dialect getDialect() {
        return dialect;
    }
}
