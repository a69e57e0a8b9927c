/*
 * Contract for user queries by name, role, organisational unit, group or role filter, plus
 * Hibernate criteria queries with paging, counting and sorting.
 */
package com.valdador.pwfl.administration.user;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;

import com.valdador.pwfl.administration.structure.role.RoleFilter;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.administration.user.search.UserSorter;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.search.hibernate.HibernateFilter;

/** Finds the system's users; unless told otherwise only active users. */
public interface UserFinder {

    User findByUserName(String userName, String... joins);

    /**
     * The onlyActive overload lets a caller reach inactive users too.
     */
    User findByUserName(String userName, boolean onlyActive, String... joins);

    List<User> findByRoleId(Long roleId);

    List<User> findByOUs(List<String> ouSymbols);

    List<User> findByOU(String ouSymbol);

    /**
     * The only method declared to throw the checked GroupNotFoundException, so callers must catch
     * or declare it.
     */
    List<User> findByGroup(String groupName) throws GroupNotFoundException;

    List<User> findByGroups(List<String> groups);

    List<User> getAll(Integer start, Integer limit, String... joins);

    List<User> findByCriteria(DetachedCriteria dc, Integer firstResult, Integer maxResult);

    List<User> findByCriteria(DetachedCriteria dc, Integer firstResult, Integer maxResult, boolean onlyActive);

    List<User> findByCriteria(DetachedCriteria dc);

    long count(DetachedCriteria dc);

    long countAll();

    CountedResult<User> getCountedResult(DetachedCriteria dc, Sorter sorter, Integer start, Integer limit);

    /**
     * Returns user names rather than User entities.
     */
    List<String> findUserNamesByGroups(List<String> groups);

    List<User> findByRoles(List<RoleFilter> filters);

    /**
     * Takes primitive int start and limit, unlike the Integer ones of getAll, so null cannot be
     * passed here.
     */
    CountedResult<User> findByFilters(List<HibernateFilter> filters, UserSorter sorter, int start, int limit);
}
