/*
 * Turns a data chooser's criteria map and custom keys into a Hibernate DetachedCriteria over User.
 * Each non-blank criterion adds one restriction and each sorter adds one order, and all
 * restrictions are joined with AND. The two join flags are only read here and never change the
 * criteria.
 */
package com.valdador.cuf.form.datachooser.internal;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;

/**
 * The users a data chooser's criteria ask for: each non-blank criterion userName, firstName, lastName, email or
 * userNumber is a case-insensitive part of that property, fullName and reverseName of the first or last name.
 * The custom keys joinOrgUnits and joinSuperiors ("true") ask for the users' units and superiors.
 */
public class UserCriteria {

    /**
     * Each pair maps a criterion key to the User property it filters; userNumber filters the
     * property number.
     */
    private static final String[][] PROPERTIES = { { "userName", "userName" }, { "firstName", "firstName" },
            { "lastName", "lastName" }, { "email", "email" }, { "userNumber", "number" } };

    private final Map<String, String> criteria;
    private final Map<String, String> customKeys;

    public UserCriteria(Map<String, String> criteria, Map<String, String> customKeys) {
        // Null maps become empty ones, so the lookups below never throw and every criterion counts
        // as absent.
        this.criteria = criteria != null ? criteria : Collections.<String, String>emptyMap();
        this.customKeys = customKeys != null ? customKeys : Collections.<String, String>emptyMap();
    }

    public DetachedCriteria buildCriteria() {
        return buildCriteria(Collections.<Sorter>emptyList());
    }

    public DetachedCriteria buildCriteria(List<Sorter> sorters) {
        DetachedCriteria dc = DetachedCriteria.forClass(User.class);
        for (String[] property : PROPERTIES) {
            String value = criteria.get(property[0]);
            if (StringUtils.isNotBlank(value)) {
                // Values are trimmed and matched anywhere, ignoring case; e.g. " kow " matches a
                // lastName of Kowalski.
                dc.add(Restrictions.ilike(property[1], value.trim(), MatchMode.ANYWHERE));
            }
        }
        for (String name : new String[] { "fullName", "reverseName" }) {
            String value = criteria.get(name);
            if (StringUtils.isNotBlank(value)) {
                // fullName and reverseName add the same OR of first and last name, so giving both
                // makes each value match one of the two names.
                dc.add(Restrictions.or(Restrictions.ilike("firstName", value.trim(), MatchMode.ANYWHERE),
                        Restrictions.ilike("lastName", value.trim(), MatchMode.ANYWHERE)));
            }
        }
        for (Sorter sorter : sorters) {
            // Any direction other than DESC sorts ascending; orders follow the list, so the first
            // sorter is the primary sort.
            dc.addOrder(sorter.getDirection() == SortDirection.DESC ? Order.desc(sorter.getProperty())
                    : Order.asc(sorter.getProperty()));
        }
        return dc;
    }

    public boolean isJoinOrgUnits() {
        // equalsIgnoreCase also accepts "TRUE"; a missing key gives false.
        return "true".equalsIgnoreCase(customKeys.get("joinOrgUnits"));
    }

    public boolean isJoinSuperiors() {
        return "true".equalsIgnoreCase(customKeys.get("joinSuperiors"));
    }
}
