package com.valdador.pwfl.archive;

import java.util.List;

import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import com.valdador.pwfl.util.QueryExecutor;

/** The actions of the document classes. */
@Repository
public class DocumentClassActionFinder {

    @Autowired
    private QueryExecutor qe;

    /** The class's actions for the event (their source), in the order they were added. */
    @SuppressWarnings("unchecked")
    @Transactional
    public List<DocumentClassAction> findByDocumentClassAndSource(Long documentClassId, String source) {
        return qe.getSession().createCriteria(DocumentClassAction.class)
                .add(Restrictions.eq("documentClassId", documentClassId)).add(Restrictions.eq("source", source))
                .addOrder(Order.asc("id")).list();
    }
}
