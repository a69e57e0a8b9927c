/*
 * Data access for Role entities with Long ids, built on BaseDao.
 */
package com.valdador.pwfl.administration.structure;

import org.springframework.stereotype.Repository;

import com.valdador.pwfl.support.BaseDao;

@Repository
public class RoleDao extends BaseDao<Role, Long> {

    public RoleDao() {
        super(Role.class);
    }
}
