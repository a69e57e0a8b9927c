/*
 * Data access for OrganizationalUnit entities with Long ids, from BaseDao given the entity class.
 */
package com.valdador.pwfl.administration.structure;

import org.springframework.stereotype.Repository;

import com.valdador.pwfl.support.BaseDao;

@Repository
public class OrganizationalUnitDao extends BaseDao<OrganizationalUnit, Long> {

    public OrganizationalUnitDao() {
        super(OrganizationalUnit.class);
    }
}
