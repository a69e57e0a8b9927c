package com.valdador.pwfl.util;

import java.io.Serializable;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.internal.CriteriaImpl;
import org.hibernate.transform.ResultTransformer;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.support.BaseDao;

/** The common queries of a finder over one entity type (whose identifier property is id). */
public abstract class BaseFinderImpl<T, ID extends Serializable, D extends BaseDao<T, ID>> {

    protected D dao;

    public T get(ID id) {
        return dao.get(id);
    }

    /** The first entity whose property equals the value, with the given associations fetched; null when none. */
    public T findOneByProperty(String property, Object value, String... joins) {
        DetachedCriteria dc = DetachedCriteria.forClass(dao.getType());
        dc.add(Restrictions.eq(property, value));
        for (String join : joins) {
            dc.setFetchMode(join, FetchMode.JOIN);
        }
        List<T> list = findByCriteria(dc, null, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    public List<T> findByCriteria(DetachedCriteria dc) {
        return dao.findByCriteria(dc);
    }

    public List<T> findByCriteria(DetachedCriteria dc, Integer firstResult, Integer maxResult) {
        return dao.findByCriteria(dc, firstResult, maxResult);
    }

    /** The number of distinct entities the criteria match; the criteria stay usable for the rows afterwards. */
    public long count(DetachedCriteria dc) {
        Criteria criteria = dc.getExecutableCriteria(dao.getSession());
        ResultTransformer transformer = ((CriteriaImpl) criteria).getResultTransformer();
        criteria.setProjection(Projections.countDistinct("id"));
        long count = ((Number) criteria.uniqueResult()).longValue();
        criteria.setProjection(null);
        criteria.setResultTransformer(transformer);
        return count;
    }

    /** The number of all matches and the page of them in the sorter's order. */
    public CountedResult<T> getCountedResult(DetachedCriteria dc, Sorter sorter, Integer start, Integer limit) {
        CountedResult<T> result = new CountedResult<T>();
        result.setTotal((int) count(dc));
        if (sorter != null) {
            dc.addOrder(sorter.getDirection() == SortDirection.DESC ? Order.desc(sorter.getProperty())
                    : Order.asc(sorter.getProperty()));
        }
        result.setData(findByCriteria(dc, start, limit));
        return result;
    }

    public CountedResult<T> getCountedResult(DetachedCriteria dc, Pagination pagination) {
        return getCountedResult(dc, pagination.getSorter(), pagination.getStart(), pagination.getLimit());
    }
}
