/*
 * Activity look-ups go through ActivityFinder, variables go through the engine client functions
 * using the engine transaction that SharkTransactionManager holds, and delegation records go
 * through the Hibernate session. The @SharkTransactional annotation on getActivityContext makes
 * that engine transaction exist before getSharkTransaction is called.
 */
package com.valdador.pwfl.workflow.activity;

import java.util.Map;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.talrarex.CUF.util.extension.SharkClientFunctions;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;

/** Activity instances and their variables. */
@Service
public class ActivityService {

    @Autowired
    private SharkTransactionManager sharkTransactionManager;

    @Autowired
    private ActivityFinder activityFinder;

    @Autowired
    private SessionFactory sessionFactory;

    /** Records that an activity was given to another user (a substitute or a redirection). */
    @Transactional
    public void addActivityDelegation(DelegatedActivity delegatedActivity) {
        // Saved in the current Hibernate transaction; with the IDENTITY strategy the database
        // insert sets the id.
        sessionFactory.getCurrentSession().save(delegatedActivity);
    }

    /** The process's activity; null when missing. */
    public Activity getActivity(String processId, String activityId) {
        return activityFinder.findByActivityId(processId, activityId);
    }

    /** The activity's variables by id. */
    @SharkTransactional
    @SuppressWarnings("unchecked")
    public Map<String, Object> getActivityContext(String processId, String activityId) {
        try {
            return SharkClientFunctions.getActivityContextMap(sharkTransactionManager.getSharkTransaction(), processId,
                    activityId);
        } catch (Exception e) {
            // Any failure of the engine call, checked or not, is wrapped with the activity id, so
            // callers need not handle checked exceptions.
            throw new IllegalStateException("Cannot read the variables of activity " + activityId, e);
        }
    }
}
