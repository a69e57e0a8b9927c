package com.valdador.pwfl.administration.user;

import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Services on the system's users. */
@Service("userService")
@Transactional(readOnly = true)
public class UserService {

    @Autowired
    private SessionFactory sessionFactory;

    /** The active user of the name (matched without regard to case); null when missing or inactive. */
    public User getUser(String userName) {
        User user = (User) sessionFactory.getCurrentSession().createCriteria(User.class)
                .add(Restrictions.eq("userName", userName).ignoreCase()).uniqueResult();
        return user != null && user.isActive() ? user : null;
    }

    /** Whether the user exists and is active; the name is matched without regard to case. */
    public boolean isActive(String userName) {
        User user = (User) sessionFactory.getCurrentSession().createCriteria(User.class)
                .add(Restrictions.eq("userName", userName).ignoreCase()).uniqueResult();
        return user != null && user.isActive();
    }
}
