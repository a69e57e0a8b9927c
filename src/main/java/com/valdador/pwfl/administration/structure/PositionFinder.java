/*
 * Finds Position entities through the base finder with Hibernate criteria, and gets its DAO
 * through setDao.
 */
package com.valdador.pwfl.administration.structure;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.valdador.pwfl.util.BaseFinderImpl;

/** Finds positions. */
@Service("positionFinder")
@Transactional
public class PositionFinder extends BaseFinderImpl<Position, Long, PositionDao> {

    @Autowired
    public void setDao(PositionDao dao) {
        this.dao = dao;
    }

    /** The positions the user holds, by name. */
    public List<Position> findByUserName(String userName) {
        DetachedCriteria dc = DetachedCriteria.forClass(Position.class);
        // The alias inner-joins the user so the next line can test its userName, an exact match;
        // results come sorted by position name, ascending.
        dc.createAlias("user", "user");
        dc.add(Restrictions.eq("user.userName", userName));
        dc.addOrder(Order.asc("name"));
        return findByCriteria(dc);
    }
}
