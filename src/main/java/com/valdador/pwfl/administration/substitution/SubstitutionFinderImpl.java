/*
 * Queries substitutions through Hibernate criteria: each public method builds a DetachedCriteria
 * on Substitution and passes it to the inherited getCountedResult or findByCriteria. The queries
 * filter by the user on either side, by the organizational units of those users, by finish date,
 * by overlap with a given substitution, or by a filter the caller supplies. Two helpers do the
 * shared steps: addFromDateRestriction keeps the substitutions still open at a date, and addJoins
 * fetches the substituted user, the substitute and the role in the same query. Wherever role is
 * aliased, it is outer-joined, so substitutions without a role are kept.
 */
package com.valdador.pwfl.administration.substitution;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.hibernate.HibernateFilter;
import com.valdador.pwfl.util.BaseFinderImpl;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.FetchMode;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.joda.time.LocalDate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementacja interfejsu pozwalającego uzyskać informacje na temat
 * zastępstw
 */
@Service(value = "substitutionFinder")
@Transactional
public class SubstitutionFinderImpl extends BaseFinderImpl<Substitution, Long, SubstitutionDao> implements SubstitutionFinder {

	@Autowired
	SubstitutionService service;
	/**
	 * Supplies a user's organizational units to findSubstitutionsForUserOus.
	 */
	@Autowired
	OrganizationalUnitFinder ouFinder;
	
	@Autowired
	public void setDao(SubstitutionDao dao){
		this.dao = dao;
	}

	@Override
	public CountedResult<Substitution> findAll(LocalDate fromDate, Pagination pagination) {
		// Lists all substitutions, optionally only those open at fromDate; the inner joins on
		// substituted and substitute drop rows that lack either user, while the outer join on role
		// keeps rows without a role.
		DetachedCriteria dc = DetachedCriteria.forClass(Substitution.class);

		// filter by finishDate
		addFromDateRestriction(dc, fromDate);

		// join
		addJoins(dc);

		// alias
		dc.createAlias("substituted", "substituted");
		dc.createAlias("substitute", "substitute");
		// left outer join for null objects
		dc.createAlias("role", "role", JoinType.LEFT_OUTER_JOIN);

		return getCountedResult(dc, pagination.getSorter(), pagination.getStart(), pagination.getLimit());
	}

	@Override
	public CountedResult<Substitution> findAllForUser(String userName, LocalDate fromDate, Pagination pagination) {
		DetachedCriteria dc = DetachedCriteria.forClass(Substitution.class);

		// filter by finishDate
		addFromDateRestriction(dc, fromDate);

		// The user may be on either side, so rows where the user is the substitute and rows where
		// the user is substituted both match.
		Disjunction or = Restrictions.disjunction();

		// filter by substituted user
		dc.createAlias("substituted", "substituted");
		or.add(Restrictions.eq("substituted.userName", userName));

		// filter by substitute user
		dc.createAlias("substitute", "substitute");
		or.add(Restrictions.eq("substitute.userName", userName));
		dc.add(or);

		// left outer join for null objects
		dc.createAlias("role", "role", JoinType.LEFT_OUTER_JOIN);

		// join
		addJoins(dc);

		return getCountedResult(dc, pagination.getSorter(), pagination.getStart(), pagination.getLimit());
	}

	/**
	 * Finds other substitutions between the same two users that could conflict with the given one:
	 * same or null process definition, same or null role, and an overlapping date range. Dates are
	 * compared as epoch milliseconds in lStartDate and lFinishDate, and a null finish means
	 * open-ended.
	 */
	@Override
	public List<Substitution> findOverlappedSubstitutions(Substitution substitution) {

		Long id = substitution.getId();
		String processDefId = substitution.getProcessDefId();
		Role role = substitution.getRole();
		User substituted = substitution.getSubstituted();
		User substitute = substitution.getSubstitute();
		Long startDate = substitution.getStartDate().toDateTime().getMillis();
		Long finishDate = null;
		if (substitution.getFinishDate() != null) {
			finishDate = substitution.getFinishDate().toDateTime().getMillis();
		}

		DetachedCriteria dc = DetachedCriteria.forClass(Substitution.class);

		// exclude the given substitution itself
		if (id != null) {
			// A saved substitution has an id and would otherwise match itself.
			dc.add(Restrictions.ne("id", id));
		}

		// filter by process definition
		if (processDefId == null) {
			dc.add(Restrictions.isNull("processDefId"));
		} else {
			Disjunction orProcess = Restrictions.disjunction();
			orProcess.add(Restrictions.isNull("processDefId"));
			orProcess.add(Restrictions.eq("processDefId", processDefId));
			dc.add(orProcess);
		}

		// joins
		dc.createAlias("role", "role", JoinType.LEFT_OUTER_JOIN);

		// filter by role
		if (role == null) {
			dc.add(Restrictions.isNull("role.id"));
		} else {
			Disjunction orRole = Restrictions.disjunction();
			orRole.add(Restrictions.isNull("role"));
			orRole.add(Restrictions.eq("role.id", role.getId()));
			dc.add(orRole);
		}

		// filter by date overlap
		if (finishDate != null) {
			// substitution finish date is not null
			Disjunction or = Restrictions.disjunction();
			{
				// startDate is before startCompare and finishDate is between
				// startCompare and finishCompare
				Disjunction orStart = Restrictions.disjunction();
				// First branch: others that start at or before this start and are open-ended or
				// end at or after it.
				Conjunction andStart = Restrictions.conjunction();
				andStart.add(Restrictions.le("lStartDate", startDate));

				orStart.add(Restrictions.isNull("lFinishDate"));
				orStart.add(Restrictions.ge("lFinishDate", startDate));
				andStart.add(orStart);
				or.add(andStart);
			}
			// startDate is between startCompare and finishCompare and
			// finishDate is after finishCompare
			{
				Disjunction orFinish = Restrictions.disjunction();
				Conjunction andFinish = Restrictions.conjunction();
				andFinish.add(Restrictions.le("lStartDate", finishDate));
				orFinish.add(Restrictions.isNull("lFinishDate"));
				orFinish.add(Restrictions.ge("lFinishDate", finishDate));
				andFinish.add(orFinish);
				or.add(andFinish);
			}
			// startDate is after startCompare and finishDate is before
			// finishCompare
			{
				Conjunction and = Restrictions.conjunction();
				and.add(Restrictions.ge("lStartDate", startDate));
				and.add(Restrictions.le("lFinishDate", finishDate));
				or.add(and);
			}
			// Example for a range from 10 to 20: another from 5 to 12 matches the first branch, 15
			// to 25 the second, and 12 to 18 the third, while 1 to 9 and 21 to 30 match none; an
			// open-ended one starting at or before 20 matches the first or second branch.
			dc.add(or);
		} else {
			// substitution finish date is null
			Disjunction orStart = Restrictions.disjunction();
			// With no finish date this substitution runs on without end, so any other that is
			// open-ended or ends at or after this start overlaps, whatever its own start.
			orStart.add(Restrictions.isNull("lFinishDate"));
			orStart.add(Restrictions.ge("lFinishDate", startDate));
			dc.add(orStart);
		}

		// joins
		dc.createAlias("substituted", "substituted");
		// Only substitutions between the same substituted user and the same substitute are
		// compared, so the given substitution must carry both users.
		dc.add(Restrictions.eq("substituted.userName", substituted.getUserName()));
		dc.createAlias("substitute", "substitute");
		dc.add(Restrictions.eq("substitute.userName", substitute.getUserName()));

		// join
		addJoins(dc);

		return findByCriteria(dc);
	}

	@Override
	public CountedResult<Substitution> findSubstitutionsForUserOus(String userName, LocalDate fromDate, boolean includeSubOus, Pagination pagination) {
		List<OrganizationalUnit> ous = new ArrayList<OrganizationalUnit>();
		// With includeSubOus the units below the user come from getSubOrganizationalUnitsForUser;
		// otherwise only the units found by user name are used.
		if (includeSubOus) {
			ous = ouFinder.getSubOrganizationalUnitsForUser(userName);
		} else {
			ous = ouFinder.findByUserName(userName);
		}

		List<Long> ouIds = new ArrayList<Long>(ous.size());
		for (OrganizationalUnit ou : ous) {
			ouIds.add(ou.getId());
		}

		// With no unit ids the unit filter would have nothing to match, so the method falls back
		// to substitutions where the user is on either side.
		if (CollectionUtils.isNotEmpty(ouIds)) {
			DetachedCriteria dc = DetachedCriteria.forClass(Substitution.class);

			// filter by finish time
			addFromDateRestriction(dc, fromDate);

			// filter by given OU user's
			Disjunction or = Restrictions.disjunction();
			// by substituted user
			dc.createAlias("substituted", "substituted");
			// Positions and their units are outer-joined so that a side with no position does not
			// drop a row whose other side is in one of the units.
			dc.createAlias("substituted.positions", "substitutedPositions", JoinType.LEFT_OUTER_JOIN);
			dc.createAlias("substitutedPositions.organizationalUnit", "substitutedOu", JoinType.LEFT_OUTER_JOIN);
			or.add(Restrictions.in("substitutedOu.id", ouIds));
			// by substitute user
			dc.createAlias("substitute", "substitute");
			dc.createAlias("substitute.positions", "substitutePositions", JoinType.LEFT_OUTER_JOIN);
			dc.createAlias("substitutePositions.organizationalUnit", "substituteOu", JoinType.LEFT_OUTER_JOIN);
			or.add(Restrictions.in("substituteOu.id", ouIds));
			dc.add(or);

			// join
			addJoins(dc);

			return getCountedResult(dc, pagination);
		} else {
			// user doesn't have OU's - all substitutions related to him
			return findAllForUser(userName, fromDate, pagination);
		}
	}

	/**
	 * The aliases are created before the filter is added, so the criterion built from filters can
	 * refer to the substituted, substitute and role paths; a null filter returns all
	 * substitutions, paged.
	 */
	public CountedResult<Substitution> findByFilters(HibernateFilter filters, Pagination pagination) {
		DetachedCriteria dc = DetachedCriteria.forClass(Substitution.class);
		dc.createAlias("substituted", "substituted");
		dc.createAlias("substitute", "substitute");
		dc.createAlias("role", "role", JoinType.LEFT_OUTER_JOIN);
		
		if (filters != null) {
			dc.add(filters.buildCriterion());
		}

		addJoins(dc);
		return getCountedResult(dc, pagination);
	}

	private void addJoins(DetachedCriteria dc) {
		// JOIN fetch mode loads the associated users and role with each substitution rather than
		// in separate selects.
		dc.setFetchMode("substituted", FetchMode.JOIN);
		dc.setFetchMode("substitute", FetchMode.JOIN);
		dc.setFetchMode("role", FetchMode.JOIN);
	}

	/**
	 * Keeps substitutions still in force on fromDate: those with no finish, or finishing at or
	 * after the start of that day in the default time zone as given by LocalDate.toDate. A null
	 * fromDate adds no filter.
	 */
	private void addFromDateRestriction(DetachedCriteria dc, LocalDate fromDate) {
		if (fromDate != null) {
			Disjunction or = Restrictions.disjunction();
			or = Restrictions.disjunction();
			or.add(Restrictions.isNull("lFinishDate"));
			or.add(Restrictions.ge("lFinishDate", fromDate.toDate().getTime()));
			dc.add(or);
		}
	}
}
