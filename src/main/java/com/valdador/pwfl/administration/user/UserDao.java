/*
 * Binds the generic BaseDao to the User entity with Long ids, as a Spring repository bean.
 */
package com.valdador.pwfl.administration.user;

import org.springframework.stereotype.Repository;

import com.valdador.pwfl.support.BaseDao;

@Repository
public class UserDao extends BaseDao<User, Long> {

    public UserDao() {
        super(User.class);
    }
}
