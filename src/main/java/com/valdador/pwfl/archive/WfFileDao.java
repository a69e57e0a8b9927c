/*
 * Typed persistence access to stored files keyed by Long id.
 */
package com.valdador.pwfl.archive;

import org.springframework.stereotype.Repository;

import com.valdador.pwfl.support.BaseDao;

@Repository
public class WfFileDao extends BaseDao<WfFile, Long> {

    public WfFileDao() {
        super(WfFile.class);
    }
}
