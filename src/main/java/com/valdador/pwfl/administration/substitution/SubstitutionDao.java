/*
 * Data access for Substitution entities with Long ids, from BaseDao given the entity class.
 */
package com.valdador.pwfl.administration.substitution;

import org.springframework.stereotype.Repository;

import com.valdador.pwfl.support.BaseDao;

@Repository
public class SubstitutionDao extends BaseDao<Substitution, Long> {

    public SubstitutionDao() {
        super(Substitution.class);
    }
}
