package com.valdador.pwfl.util;

import com.valdador.pwfl.search.sql.SQLFinder;

/** The platform's finders, as beans of the one Spring context. */
public class FinderFactory {

    public static SQLFinder getSQLFinder() {
        return SpringContext.getBean(SQLFinder.class);
    }
}
