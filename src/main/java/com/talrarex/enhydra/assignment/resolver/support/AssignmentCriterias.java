package com.talrarex.enhydra.assignment.resolver.support;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;

/** Queries of the assignment resolvers: users of a role, users by name, superiors, units. */
public class AssignmentCriterias {

    /** The users holding a position with the role. */
    public static DetachedCriteria roleCriteria(Role role) {
        return DetachedCriteria.forClass(User.class).createAlias("positions", "p").createAlias("p.roles", "r")
                .add(Restrictions.eq("r.id", role.getId()));
    }

    /** The users of the given names. */
    public static DetachedCriteria usersCriteria(String[] userNames) {
        return DetachedCriteria.forClass(User.class).add(Restrictions.in("userName", userNames));
    }

    /** The superiors of the given users: the directors of the units in which they hold positions. */
    public static DetachedCriteria superiorCriteria(String[] userNames) {
        return DetachedCriteria.forClass(User.class).createAlias("positions", "p").createAlias("p.directoredUnits", "du")
                .add(Subqueries.propertyIn("du.id", unitsOf(userNames)));
    }

    /** The superiors of the given users (see superiorCriteria) that hold a position with the role. */
    public static DetachedCriteria superiorRoleCriteria(String[] userNames, Role role) {
        return superiorCriteria(userNames).createAlias("p.roles", "r").add(Restrictions.eq("r.id", role.getId()));
    }

    public static DetachedCriteria organizationalUnitBySymbolCriteria(String[] symbols) {
        return DetachedCriteria.forClass(OrganizationalUnit.class).add(Restrictions.in("symbol", symbols));
    }

    public static DetachedCriteria organizationalUnitByNameCriteria(String[] names) {
        return DetachedCriteria.forClass(OrganizationalUnit.class).add(Restrictions.in("name", names));
    }

    private static DetachedCriteria unitsOf(String[] userNames) {
        return DetachedCriteria.forClass(Position.class).createAlias("user", "u")
                .add(Restrictions.in("u.userName", userNames)).setProjection(Projections.property("organizationalUnit.id"));
    }
}
