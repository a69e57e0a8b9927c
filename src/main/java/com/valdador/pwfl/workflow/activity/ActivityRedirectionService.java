package com.valdador.pwfl.workflow.activity;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.valdador.pwfl.administration.user.User;

/**
 * Redirections of an inactive user's activities (pm_activity_redirections): to another user, for all processes or
 * one process definition, for all activities or one activity definition.
 */
@Service
@Transactional(readOnly = true)
public class ActivityRedirectionService {

    @Autowired
    private SessionFactory sessionFactory;

    /** The active users that the user's activity of the given definitions is redirected to. */
    @SuppressWarnings("unchecked")
    public Set<User> getRedirections(String userName, String processDefId, String activityDefId) {
        List<User> users = sessionFactory.getCurrentSession().createSQLQuery("SELECT u.* FROM dbo.usertable u "
                + "JOIN pm_activity_redirections r ON r.target_username = u.userid WHERE r.username = :userName "
                + "AND (r.processdefid IS NULL OR r.processdefid = :processDefId) "
                + "AND (r.activitydefid IS NULL OR r.activitydefid = :activityDefId) AND u.active ORDER BY r.id")
                .addEntity(User.class).setParameter("userName", userName).setParameter("processDefId", processDefId)
                .setParameter("activityDefId", activityDefId).list();
        return new LinkedHashSet<User>(users);
    }
}
