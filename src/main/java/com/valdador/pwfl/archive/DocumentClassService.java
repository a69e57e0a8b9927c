/*
 * Creates document classes, looks them up and derives the folder of a class's files. Creation may
 * generate a cipher key and then saves through the DAO. Lookup by name and the ordered listing
 * query the current Hibernate session directly, while lookup by id and the folder path go through
 * the DAO.
 */
package com.valdador.pwfl.archive;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.cipher.CipherManager;

/** The document classes of the archive. */
@Service
public class DocumentClassService {

    @Autowired
    private DocumentClassDao dao;

    @Autowired
    private QueryExecutor qe;

    @Transactional
    public void createDocumentClass(DocumentClass documentClass) {
        // Only classes that ask for encoding get a key, and it is set before saving so it is
        // stored with the class.
        if (documentClass.isEncoding()) {
            try {
                documentClass.setCipherKey(CipherManager.generateKey(documentClass));
            } catch (GeneralSecurityException e) {
                // The checked security failure becomes the unchecked service exception, and the
                // save below is skipped.
                throw new ServiceException(e);
            }
        }
        dao.save(documentClass);
    }

    /** The class of that name, null when there is none. */
    @Transactional
    public DocumentClass getDocumentClass(String name, String... joins) {
        Criteria criteria = qe.getSession().createCriteria(DocumentClass.class).add(Restrictions.eq("name", name));
        for (String join : joins) {
            // Each named association is joined into the same select, so it can be used without
            // further loading.
            criteria.setFetchMode(join, FetchMode.JOIN);
        }
        // Hibernate's uniqueResult throws when more than one class has this name.
        return (DocumentClass) criteria.uniqueResult();
    }

    @Transactional
    public DocumentClass get(Long id, String... joins) {
        return dao.get(id, joins);
    }

    /** All classes, in their order. */
    @SuppressWarnings("unchecked")
    @Transactional
    public List<DocumentClass> getDocumentClasses() {
        // Sorting by id after orderId gives classes that share an orderId a stable order.
        return qe.getSession().createCriteria(DocumentClass.class).addOrder(Order.asc("orderId"))
                .addOrder(Order.asc("id")).list();
    }

    /** The folder of the class's files: the class id under its directory's path. */
    @Transactional
    public String getFullPathForDocClass(Long id) {
        // For example, class 7 whose directory path is archive/docs gives archive/docs/7.
        return new File(dao.get(id).getDirectory().getPath(), String.valueOf(id)).getPath();
    }
}
