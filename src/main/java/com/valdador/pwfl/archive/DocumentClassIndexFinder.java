/*
 * Lists the index definitions of one document class in id order; a document's value for each
 * definition is read from its column in the class's index table.
 */
package com.valdador.pwfl.archive;

import java.util.List;

import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import com.valdador.pwfl.util.QueryExecutor;

/** The index definitions of the document classes. */
@Repository
public class DocumentClassIndexFinder {

    @Autowired
    private QueryExecutor qe;

    @SuppressWarnings("rawtypes")
    @Transactional
    public List findByDocumentClass(long documentClassId) {
        // Filters on the class id through the association path, so the class itself need not be
        // loaded; an unknown id gives an empty list.
        return qe.getSession().createCriteria(DocumentClassIndex.class)
                .add(Restrictions.eq("documentClass.id", documentClassId)).addOrder(Order.asc("id")).list();
    }
}
