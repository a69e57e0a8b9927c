/*
 * Contract for substitution queries. Most return a CountedResult for a Pagination: across all
 * users, for one user, for a user's organisational units with or without sub-units, or by a
 * HibernateFilter.
 */
package com.valdador.pwfl.administration.substitution;

import java.util.List;

import org.joda.time.LocalDate;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.hibernate.HibernateFilter;

/** Finds substitutions. */
public interface SubstitutionFinder {

    CountedResult<Substitution> findAll(LocalDate fromDate, Pagination pagination);

    CountedResult<Substitution> findAllForUser(String userName, LocalDate fromDate, Pagination pagination);

    /**
     * The only query that returns a plain list, with no paging.
     */
    List<Substitution> findOverlappedSubstitutions(Substitution substitution);

    CountedResult<Substitution> findSubstitutionsForUserOus(String userName, LocalDate fromDate, boolean includeSubOus,
            Pagination pagination);

    CountedResult<Substitution> findByFilters(HibernateFilter filters, Pagination pagination);
}
