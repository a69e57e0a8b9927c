/*
 * Looks up User entities through Hibernate criteria, adds an active-user restriction on top of the
 * inherited finder operations, and adds queries by role, organizational unit, group and arbitrary
 * filters. Most queries build a DetachedCriteria, join through positions, roles, groups or
 * organizationalUnit, and pass it to the overridden findByCriteria. That method appends active =
 * true unless told otherwise, then delegates to the base class. These overrides add restrictions
 * to the caller's criteria object, so each criteria instance is meant to be run once.
 * findByFilters pages in two phases: it selects distinct user names first, then loads the full
 * users with their associations fetched.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleFinder;
import com.valdador.pwfl.administration.structure.role.RoleFilter;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.administration.user.search.SimpleHibernateUserFilter;
import com.valdador.pwfl.administration.user.search.UserSorter;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.search.hibernate.HibernateFilter;
import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.QueryExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.hibernate.transform.Transformers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("userFinder")
@Transactional
public class UserFinderImpl extends BaseFinderImpl<User, Long, UserDao> implements UserFinder {

    /**
     * Runs projection queries and supplies the Hibernate session that findByFilters uses directly.
     */
    @Autowired
    private QueryExecutor qe;
    
    /**
     * Used only to look up the roles linked to a process when building role filters.
     */
    @Autowired
    private RoleFinder rf;

    /**
     * Setter injection fills the dao field held by the base class, which the inherited finder
     * methods use.
     */
    @Autowired
    public void setDao(UserDao dao) {
            this.dao = dao;
    }

    @Override
    public User findByUserName(String userName, String... joins) {
            // Delegates to the inherited property lookup, so whether inactive users are returned
            // depends on that base method, not on the active-user overrides in this class.
            return this.findOneByProperty("userName", userName, joins);
    }

    @Override
    public User findByUserName(String userName, boolean onlyActive, String... joins) {
        // Each name in joins is fetched eagerly in the same query. With onlyActive false, an
        // inactive user with this name is also returned. Only the first matching row is returned,
        // and null when none match.
        DetachedCriteria dc = DetachedCriteria.forClass(User.class);
        dc.add(Restrictions.eq("userName", userName));
        for (String join : joins) {
            dc.setFetchMode(join, FetchMode.JOIN);
        }
        List<User> users = this.findByCriteria(dc, null, null, onlyActive);
        if (users.isEmpty()) {
            return null;
        }
        return users.get(0);
    }

    @Override
    public List<User> findByRoleId(Long roleId) {
        DetachedCriteria dc = DetachedCriteria.forClass(User.class);
        // createCriteria switches to a sub-criteria on positions, so the alias and restriction
        // below are resolved from the position side while the query still returns users.
        dc = dc.createCriteria("positions");
        // Without this, a user with several positions holding the role would appear once per
        // matching row.
        dc.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        dc.setFetchMode("roles", FetchMode.JOIN);
        dc.createAlias("roles", "roles");
        dc.add(Restrictions.eq("roles.id", roleId));
        // Goes straight to the dao, so unlike the finders that use findByCriteria, inactive users
        // are not excluded.
        return dao.findByCriteria(dc);
    }

    @Override
    public List<User> findByOUs(List<String> ouSymbols) {
        // An empty list returns early instead of building an IN clause with no values.
        if(ouSymbols.isEmpty()){
            return new ArrayList<>();
        }
        
        DetachedCriteria dc = DetachedCriteria.forClass(User.class);
        // The active restriction is placed on the root before moving down to positions, so the
        // final call passes onlyActive false to avoid adding it a second time.
        dc.add(Restrictions.eq("active", true));
        dc = dc.createCriteria("positions");
        dc = dc.createCriteria("organizationalUnit");
        // symbol belongs to organizationalUnit, reached through positions. A user in two of the
        // listed units is collapsed to one entity by the transformer.
        dc.add(Restrictions.in("symbol", ouSymbols));
        dc.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        return this.findByCriteria(dc, null, null, false);
    }

    @Override
    public List<User> findByOU(String ouSymbol) {
        // Wraps the single symbol in a one-element list, so it shares the active-only behaviour of
        // findByOUs.
        return this.findByOUs(Arrays.asList(ouSymbol));
    }

    @Override
    public List<User> findByGroup(String groupName) throws GroupNotFoundException {
        return this.findByGroups(Arrays.asList(groupName));
    }

    @Override
    public List<User> findByGroups(List<String> groups) {
        // Same early return as findByOUs for an empty list.
        if (groups.isEmpty()) {
            return new ArrayList<>();
        }

        DetachedCriteria dc = DetachedCriteria.forClass(User.class);
        dc.createAlias("groups", "groups");
        dc.add(Restrictions.in("groups.name", groups));
        dc.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);

        // The one-argument overload ends in findByCriteria with onlyActive true, so only active
        // members of the named groups are returned.
        return this.findByCriteria(dc);
    }

    @Override
    public List<User> getAll(Integer start, Integer limit, String... joins) {
        DetachedCriteria dc = DetachedCriteria.forClass(User.class);
        dc.add(Restrictions.eq("active", true));
        for (String join : joins) {
            dc.setFetchMode(join, FetchMode.JOIN);
        }
        // Distinct root entities stop fetched collections from repeating a user. The paged
        // overload used below adds active = true again on top of the restriction above.
        dc.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        return this.findByCriteria(dc, start, limit);
    }

    @Override
    public List<User> findByCriteria(DetachedCriteria dc, Integer firstResult, Integer maxResult) {
        return findByCriteria(dc, firstResult, maxResult, true);
    }

    @Override
    public List<User> findByCriteria(DetachedCriteria dc, Integer firstResult, Integer maxResult, boolean onlyActive) {
        // The restriction is appended to the caller's criteria, so reusing the same criteria
        // object for another call adds it again.
        if (onlyActive) {
            dc.add(Restrictions.eq("active", true));
        }
        return super.findByCriteria(dc, firstResult, maxResult);
    }

    @Override
    public List<User> findByCriteria(DetachedCriteria dc) {
        // Passes null start and limit, and the three-argument overload sets onlyActive to true.
        return findByCriteria(dc, null, null);
    }

    @Override
    public long count(DetachedCriteria dc) {
        // Counts only active users. Like findByCriteria, this changes the criteria it is given.
        dc.add(Restrictions.eq("active", true));
        return super.count(dc);
    }

    @Override
    public long countAll() {
        // Starts from an unrestricted criteria, so through count above the result is the number of
        // all active users.
        DetachedCriteria dc = DetachedCriteria.forClass(User.class);
        return this.count(dc);
    }

    @Override
    public CountedResult<User> getCountedResult(DetachedCriteria dc, Sorter sorter, Integer start, Integer limit) {
        // Adds the active restriction before handing the criteria to the base class for counting
        // and paging.
        dc.add(Restrictions.eq("active", true));
        return super.getCountedResult(dc, sorter, start, limit);
    }

    @Override
    public List<String> findUserNamesByGroups(List<String> groups) {
        if (groups.isEmpty()) {
            return new ArrayList<>();
        }

        DetachedCriteria dc = DetachedCriteria.forClass(User.class);
        dc.createAlias("groups", "groups");
        dc.add(Restrictions.in("groups.name", groups));
        // Projecting distinct userName returns plain strings, one per user, rather than entities.
        // It runs through qe rather than the findByCriteria overrides, so no active restriction is
        // added.
        dc.setProjection(Projections.distinct(Projections.property("userName")));
        return qe.findByCriteria(dc); //TODO: Lepsze rozwiazanie
    }

    @Override
    public List<User> findByRoles(List<RoleFilter> filters) {
       // Each RoleFilter becomes an AND of its non-empty fields, and the filters are ORed
       // together, so a user matches if any position holds a role that satisfies any one filter.
       // For example, a filter with roleIds [5, 7] and packageId P yields roleId IN (5, 7) AND
       // packageId = P.
       DetachedCriteria dc = DetachedCriteria.forClass(User.class);
        dc = dc.createCriteria("positions");
        dc.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        dc.setFetchMode("roles", FetchMode.JOIN);
        dc.createAlias("roles", "roles");
        Disjunction or = Restrictions.disjunction();
        for(RoleFilter roleFilter : filters){
            Conjunction and = Restrictions.conjunction();
            if(CollectionUtils.isNotEmpty(roleFilter.getRoleIds()))
                and.add(Restrictions.in("roles.roleId", roleFilter.getRoleIds()));
            if(StringUtils.isNotBlank(roleFilter.getPackageId()))
                and.add(Restrictions.eq("roles.packageId", roleFilter.getPackageId()));
            // With a process id, a role matches if it is defined for that process or if it is one
            // of the package-level roles the role finder links to that process.
            if(StringUtils.isNotBlank(roleFilter.getProcessDefId())){
                Disjunction por = Restrictions.disjunction();
                por.add(Restrictions.eq("roles.processDefId", roleFilter.getProcessDefId()));
                addGlobalRolesUsedInProcess(por, roleFilter.getProcessDefId());
                and.add(por);
            }
            or.add(and);
        }
        dc.add(or);
        // Runs through the dao directly, so inactive users are included.
        return dao.findByCriteria(dc);
    }
    
    /**
     * Collects the ids of package-level roles that the role finder returns for processDefId. It
     * adds a branch to the disjunction that matches those ids where roles.processDefId is null.
     * For example, if the finder returns role 3 (package-level) and role 4 (not), the branch is
     * processDefId IS NULL AND id IN (3). Nothing is added when no package-level role is found,
     * which leaves only the exact process match.
     */
    private void addGlobalRolesUsedInProcess(Disjunction disjunction, String processDefId){
        List<Role> roles = rf.findByProcess(processDefId);
        List<Long> globalRoleIds = new ArrayList<>();
        for(Role role : roles){
            if(role.isPackageLevel()){
                globalRoleIds.add(role.getId());
            }
        }
        if(!globalRoleIds.isEmpty()){
            Conjunction and = Restrictions.conjunction();
            and.add(Restrictions.isNull("roles.processDefId"));
            and.add(Restrictions.in("roles.id", globalRoleIds));
            disjunction.add(and);
        }
    }
    
    /**
     * Pages users in two queries. The first counts all matching users and selects one page of
     * distinct user names under the filters. The second loads those users with their positions,
     * units, groups and roles fetched. Paging on names first means fetched collections cannot
     * shrink a page; otherwise a user with three positions would use three rows of the limit.
     */
    @Override
    public CountedResult<User> findByFilters(List<HibernateFilter> filters, UserSorter sorter, int start, int limit){
        CountedResult<User> result=new CountedResult<>();
        Criteria subCriteria = qe.getSession().createCriteria(User.class);
        
        // The active flag comes from an active filter if one is given, and it is reused in the
        // second query, so a request for inactive users gets inactive users in both phases.
        boolean active = getDefaultActive(filters);
        subCriteria.add(Restrictions.eq("active", active));
        if(CollectionUtils.isNotEmpty(filters)){
            // Left outer joins keep users who have no positions, roles or groups. The aliases are
            // created only when there are filters, whose criteria refer to these alias names.
            subCriteria.createAlias("positions", "positions", JoinType.LEFT_OUTER_JOIN);
            subCriteria.createAlias("positions.organizationalUnit", "organizationalUnit", JoinType.LEFT_OUTER_JOIN);
            subCriteria.createAlias("positions.roles", "roles", JoinType.LEFT_OUTER_JOIN);
            subCriteria.createAlias("groups", "groups", JoinType.LEFT_OUTER_JOIN);
            for (HibernateFilter filter : filters) {
                subCriteria.add(filter.buildCriterion());
            }
        }
        // Counting distinct userName gives one count per user even though the joins multiply rows.
        // The total ignores start and limit because paging is set only later.
        result.setTotal(((Long) subCriteria.setProjection(Projections.countDistinct("userName")).uniqueResult()).intValue());
        
        ProjectionList pl=Projections.projectionList();
        // The page query selects distinct userName and, when sorting by another property, that
        // property too, so the DISTINCT query can order by it.
        pl.add(Projections.distinct(Property.forName("userName")), "userName"); 
        if(sorter!=null){
            String sortProperty=sorter.getProperty();
            if(!"userName".equals(sortProperty)){
                pl.add(Property.forName(sortProperty), sortProperty);
            }
            if(sorter.getDirection()==SortDirection.ASC){
                // Orders are added after the count has run, so they affect only the page query.
                subCriteria.addOrder(Order.asc(sorter.getProperty()));
            }
            else{
                subCriteria.addOrder(Order.desc(sorter.getProperty()));
            }
        }
        
        subCriteria.setProjection(pl);
        // This call must follow setProjection, because setting a projection on a Criteria replaces
        // its result transformer. aliasToBean fills User objects by alias, so the sort property
        // must be a User bean property.
        subCriteria.setResultTransformer(Transformers.aliasToBean(User.class));
        // For example, start 20 and limit 10 select the 21st to 30th distinct names in sort order.
        subCriteria.setFirstResult(start);
        subCriteria.setMaxResults(limit);
        List<String> userNames=getUserNamesToFind(subCriteria.list());
        List<User> users=new ArrayList<>();
        if(CollectionUtils.isNotEmpty(userNames)){
            DetachedCriteria dc=DetachedCriteria.forClass(User.class);
            dc.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
            dc.add(Restrictions.in("userName", userNames));
            // The sort is repeated because matching by an IN list does not keep the order of the
            // names.
            if(sorter!=null){
                if(sorter.getDirection()==SortDirection.ASC){
                    dc.addOrder(Order.asc(sorter.getProperty()));
                }
                else{
                    dc.addOrder(Order.desc(sorter.getProperty()));
                }
            }
            dc.setFetchMode("positions", FetchMode.JOIN);    
            dc.setFetchMode("positions.organizationalUnit", FetchMode.JOIN);
            dc.setFetchMode("groups", FetchMode.JOIN);
            dc.setFetchMode("positions.roles", FetchMode.JOIN);
            UserFinder uf=FinderFactory.getUserFinder();
            // Passes the same active flag, so an inactive-only page is not narrowed to active
            // users by the default of findByCriteria.
            users=uf.findByCriteria(dc, null, null, active);
        }
        // When the name list is empty, data is an empty list while total can still be non-zero,
        // for example when start is past the last user.
        result.setData(users);
        return result;
    }

    /**
     * Reads only userName from the partly filled beans built by aliasToBean, keeping the order of
     * the page query.
     */
    private List<String> getUserNamesToFind(List<User> users) {
        List<String> userNames = new ArrayList<String>();
        for (User u : users) {
            userNames.add(u.getUserName());
        }
        return userNames;
    }
    
    /**
     * Returns the value of the first SimpleHibernateUserFilter whose property is active, so that
     * filter decides both the explicit restriction and the later reload. With null filters, or no
     * filter on active, the result is true.
     */
    private Boolean getDefaultActive(List<HibernateFilter> filters){
        if(filters == null){
            return true;
        }
        for(HibernateFilter filter : filters){
            if(filter instanceof SimpleHibernateUserFilter){
                if(((SimpleHibernateUserFilter)filter).getProperty().equals("active")){
                    return (Boolean)((SimpleHibernateUserFilter)filter).getValue();
                }
            }
        }
        return true;
    }
    
}
