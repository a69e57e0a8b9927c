/*
 * Typed persistence access to document classes keyed by Long id.
 */
package com.valdador.pwfl.archive;

import org.springframework.stereotype.Repository;

import com.valdador.pwfl.support.BaseDao;

@Repository
public class DocumentClassDao extends BaseDao<DocumentClass, Long> {

    public DocumentClassDao() {
        super(DocumentClass.class);
    }
}
