package com.talrarex.database.hibernate;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.spi.SessionFactoryImplementor;

import com.valdador.pwfl.util.SpringContext;

/** Access to the Hibernate session factory of the Spring context. */
public class HibernateUtil {

    public static SessionFactory getSessionFactory() {
        return SpringContext.getBean(SessionFactory.class);
    }

    /** The database products the platform's SQL distinguishes. */
    public enum DatabaseVendor {
        postgresql, oracle
    }

    /** The product of the platform database, from the dialect. */
    public static DatabaseVendor getDatabaseVendor() {
        return getDialect().getClass().getName().toLowerCase().contains("oracle") ? DatabaseVendor.oracle
                : DatabaseVendor.postgresql;
    }

    public static Dialect getDialect() {
        return ((SessionFactoryImplementor) getSessionFactory()).getDialect();
    }

    /** Stores a new entity in a transaction of its own. */
    public static void save(Object entity) {
        Session session = getSessionFactory().openSession();
        Transaction transaction = null;
        try {
            transaction = session.beginTransaction();
            session.save(entity);
            transaction.commit();
        } catch (RuntimeException e) {
            if (transaction != null) {
                transaction.rollback();
            }
            throw e;
        } finally {
            session.close();
        }
    }

    /** A new session, which the caller closes. */
    public static Session getSession() {
        return getSessionFactory().openSession();
    }
}
