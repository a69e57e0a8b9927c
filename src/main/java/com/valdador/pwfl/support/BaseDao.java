/*
 * Base for entity DAOs: a subclass passes its entity class, and every method works through the
 * session of the caller's current transaction, so callers must run inside a transaction. Reads go
 * by id, by id with eager joins, or by detached criteria with optional paging; writes go through
 * save, update and delete.
 */
package com.valdador.pwfl.support;

import java.io.Serializable;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;

/** Hibernate access to one entity type, in the transaction of the caller. */
public abstract class BaseDao<T, ID extends Serializable> {

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * The entity class given by the subclass, used by both get methods.
     */
    private final Class<T> type;

    protected BaseDao(Class<T> type) {
        this.type = type;
    }

    public Class<T> getType() {
        return type;
    }

    public Session getSession() {
        return sessionFactory.getCurrentSession();
    }

    @SuppressWarnings("unchecked")
    public T get(ID id) {
        // Returns null when no row has the id.
        return (T) getSession().get(type, id);
    }

    /** The entity with the named associations fetched at once, null when there is none. */
    @SuppressWarnings("unchecked")
    public T get(ID id, String... joins) {
        // Restricts the query to the identifier, so at most one entity matches.
        Criteria criteria = getSession().createCriteria(type).add(Restrictions.idEq(id));
        for (String join : joins) {
            // Each named association path is loaded in the same select through a join rather than
            // later on access; with no joins this is a plain lookup by id.
            criteria.setFetchMode(join, FetchMode.JOIN);
        }
        // Returns null when no entity has the id.
        return (T) criteria.uniqueResult();
    }

    public void save(T entity) {
        getSession().save(entity);
    }

    public void update(T entity) {
        getSession().update(entity);
    }

    public void delete(T entity) {
        getSession().delete(entity);
    }

    /**
     * Returns all matching rows, without paging.
     */
    public List<T> findByCriteria(DetachedCriteria dc) {
        return findByCriteria(dc, null, null);
    }

    @SuppressWarnings("unchecked")
    public List<T> findByCriteria(DetachedCriteria dc, Integer firstResult, Integer maxResult) {
        // Binds the detached criteria to the current session.
        Criteria criteria = dc.getExecutableCriteria(getSession());
        // A null bound is not applied; for example, firstResult 20 and maxResult 10 return the
        // 21st to 30th rows, since Hibernate counts from zero.
        if (firstResult != null) {
            criteria.setFirstResult(firstResult);
        }
        if (maxResult != null) {
            criteria.setMaxResults(maxResult);
        }
        return criteria.list();
    }
}
