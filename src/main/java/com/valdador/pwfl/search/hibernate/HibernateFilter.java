package com.valdador.pwfl.search.hibernate;

import org.hibernate.criterion.Criterion;

/** A search condition as a Hibernate criterion. */
public interface HibernateFilter {

    Criterion buildCriterion();
}
