/*
 * Subclasses set the dao field, and each read method hands its call straight to that DAO inside a
 * Spring transaction, which is begun when none is open.
 */
package com.valdador.pwfl.util;

import java.io.Serializable;
import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.springframework.transaction.annotation.Transactional;

import com.valdador.pwfl.support.BaseDao;

/** Base of the services that read the entities of one DAO. */
public abstract class EditableServiceImpl<T, ID extends Serializable, D extends BaseDao<T, ID>> {

    /**
     * Must be assigned by a subclass before any call, since every method here dereferences it.
     */
    protected D dao;

    /**
     * The joins go to the DAO unchanged; calling with none passes an empty array.
     */
    @Transactional
    public T get(ID id, String... joins) {
        return dao.get(id, joins);
    }

    @Transactional
    public List<T> findByCriteria(DetachedCriteria criteria) {
        return dao.findByCriteria(criteria);
    }
}
