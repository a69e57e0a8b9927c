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

    /** The expression (a column or a parameter) in the form compared without regard to case. */
    public abstract String getCaseInsensitiveComparisonQueryPart(String expression);

    /** A query that gives a row when the sequence exists. */
    public abstract String getSequenceExistsQuery(String sequenceName);

    public abstract String getCreateSequenceQuery(String sequenceName, int start, int increment);

    private static class PostgreSQLNativeDatabase extends NativeDatabase {

        @Override
        public String getCaseInsensitiveComparisonQueryPart(String expression) {
            return "UPPER(" + expression + ")";
        }

        @Override
        public String getSequenceExistsQuery(String sequenceName) {
            return "SELECT 1 FROM pg_class WHERE relkind = 'S' AND relname = '" + sequenceName.toLowerCase() + "'";
        }

        @Override
        public String getCreateSequenceQuery(String sequenceName, int start, int increment) {
            return "CREATE SEQUENCE " + sequenceName + " START WITH " + start + " INCREMENT BY " + increment;
        }
    }
}
