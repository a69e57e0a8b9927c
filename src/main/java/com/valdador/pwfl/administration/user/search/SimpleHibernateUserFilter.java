package com.valdador.pwfl.administration.user.search;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

import com.valdador.pwfl.search.hibernate.HibernateFilter;

/**
 * A user property (or a path over the aliases positions, organizationalUnit, roles, groups) equal to a value.
 */
public class SimpleHibernateUserFilter implements HibernateFilter {

    private final String property;
    private final Object value;

    public SimpleHibernateUserFilter(String property, Object value) {
        this.property = property;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public Criterion buildCriterion() {
        return Restrictions.eq(property, value);
    }
}
