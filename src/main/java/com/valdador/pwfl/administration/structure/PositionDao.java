/*
 * Data access for Position entities with Long ids, from BaseDao given the entity class.
 */
package com.valdador.pwfl.administration.structure;

import org.springframework.stereotype.Repository;

import com.valdador.pwfl.support.BaseDao;

@Repository
public class PositionDao extends BaseDao<Position, Long> {

    public PositionDao() {
        super(Position.class);
    }
}
