package com.valdador.pwfl.support;

import java.io.Serializable;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.springframework.beans.factory.annotation.Autowired;

/** Hibernate access to one entity type, in the transaction of the caller. */
public abstract class BaseDao<T, ID extends Serializable> {

    @Autowired
    private SessionFactory sessionFactory;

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
        return (T) getSession().get(type, id);
    }

    public List<T> findByCriteria(DetachedCriteria dc) {
        return findByCriteria(dc, null, null);
    }

    @SuppressWarnings("unchecked")
    public List<T> findByCriteria(DetachedCriteria dc, Integer firstResult, Integer maxResult) {
        Criteria criteria = dc.getExecutableCriteria(getSession());
        if (firstResult != null) {
            criteria.setFirstResult(firstResult);
        }
        if (maxResult != null) {
            criteria.setMaxResults(maxResult);
        }
        return criteria.list();
    }
}
