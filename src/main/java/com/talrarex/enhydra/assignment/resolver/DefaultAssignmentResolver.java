package com.talrarex.enhydra.assignment.resolver;

import java.util.List;

import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;

import com.talrarex.enhydra.assignment.AssignmentContext;
import com.talrarex.enhydra.assignment.resolver.support.AssignmentCriterias;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.SpringContext;

/** Assigns an activity to the members of its performer's role (the users holding a position with the role). */
public class DefaultAssignmentResolver implements AssignmentResolver {

    @Override
    public List<User> resolveAssignments(AssignmentContext context) {
        DetachedCriteria criteria = AssignmentCriterias.roleCriteria(context.getRole());
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        return SpringContext.getBean(QueryExecutor.class).findByCriteria(criteria);
    }
}
