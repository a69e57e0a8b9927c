/*
 * Typed persistence access to file version records keyed by Long id.
 */
package com.valdador.pwfl.archive;

import org.springframework.stereotype.Repository;

import com.valdador.pwfl.support.BaseDao;

@Repository
public class WfFileVersionDao extends BaseDao<WfFileVersion, Long> {

    public WfFileVersionDao() {
        super(WfFileVersion.class);
    }
}
