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

/** Reads and writes the entities of one class in the current Hibernate session; joins name associations fetched at once. */
public abstract class BaseDao<T, ID extends Serializable> {

    private final Class<T> type;

    @Autowired
    private SessionFactory sessionFactory;

    protected BaseDao(Class<T> type) {
        this.type = type;
    }

    protected Session getSession() {
        return sessionFactory.getCurrentSession();
    }

    @SuppressWarnings("unchecked")
    public T get(ID id, String... joins) {
        Criteria criteria = getSession().createCriteria(type).add(Restrictions.idEq(id));
        for (String join : joins) {
            criteria.setFetchMode(join, FetchMode.JOIN);
        }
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

    @SuppressWarnings("unchecked")
    public List<T> findByCriteria(DetachedCriteria criteria) {
        return criteria.getExecutableCriteria(getSession()).list();
    }
}
