package com.talrarex.database.dbspecific;

import org.hibernate.dialect.PostgreSQL81Dialect;

import com.valdador.pwfl.database.NativeSqlUtils;

/** The SQL that differs between databases, chosen once from the dialect that start hands to native SQL. */
public abstract class NativeDatabase {

    private static NativeDatabase implementation;

    public static synchronized NativeDatabase getImplementation() {
        if (implementation == null) {
            if (!(NativeSqlUtils.getDialect() instanceof PostgreSQL81Dialect)) {
                throw new IllegalStateException("Unsupported database dialect: " + NativeSqlUtils.getDialect());
            }
            implementation = new PostgreSQLNativeDatabase();
        }
        return implementation;
    }

    /** The object id column of the engine's tables. */
    public static String getSharkObjectIdColumnName() {
        return "oid";
    }

    private static class PostgreSQLNativeDatabase extends NativeDatabase {
    }
}
