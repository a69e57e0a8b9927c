package com.valdador.pwfl.util;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/** Runs Hibernate criteria of any entity type in the current transaction (one is begun when none is open). */
@Component
@Transactional
public class QueryExecutor {

    @Autowired
    private SessionFactory sessionFactory;

    @SuppressWarnings("unchecked")
    public <X> List<X> findByCriteria(DetachedCriteria dc) {
        return dc.getExecutableCriteria(getSession()).list();
    }

    public Session getSession() {
        return sessionFactory.getCurrentSession();
    }
}
