package com.talrarex.database.hibernate;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.spi.SessionFactoryImplementor;

import com.valdador.pwfl.util.SpringContext;

/** Access to the Hibernate session factory of the Spring context. */
public class HibernateUtil {

    public static SessionFactory getSessionFactory() {
        return SpringContext.getBean(SessionFactory.class);
    }

    public static Dialect getDialect() {
        return ((SessionFactoryImplementor) getSessionFactory()).getDialect();
    }
}
