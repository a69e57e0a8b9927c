/*
 * Finds organisational units from the positions a user holds and extends them down the unit tree.
 * findByUserName asks PositionFinder for the user's positions and keeps each non-null unit once,
 * in the order the positions come back. getSubOrganizationalUnitsForUser starts from that set and
 * queries, level by level, the units whose parent is in the last level found, until a level adds
 * nothing. The DAO reaches the base finder through setDao.
 */
package com.valdador.pwfl.administration.structure;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.valdador.pwfl.util.BaseFinderImpl;

/** Finds organisational units. */
@Service("organizationalUnitFinder")
@Transactional
public class OrganizationalUnitFinder extends BaseFinderImpl<OrganizationalUnit, Long, OrganizationalUnitDao> {

    @Autowired
    private PositionFinder positionFinder;

    @Autowired
    public void setDao(OrganizationalUnitDao dao) {
        this.dao = dao;
    }

    /** The units of the user's positions. */
    public List<OrganizationalUnit> findByUserName(String userName) {
        // A unit shared by two positions is kept once, at its first place.
        Set<OrganizationalUnit> units = new LinkedHashSet<OrganizationalUnit>();
        for (Position position : positionFinder.findByUserName(userName)) {
            if (position.getOrganizationalUnit() != null) {
                units.add(position.getOrganizationalUnit());
            }
        }
        return new ArrayList<OrganizationalUnit>(units);
    }

    /** The units of the user's positions and all the units under them. */
    public List<OrganizationalUnit> getSubOrganizationalUnitsForUser(String userName) {
        Set<OrganizationalUnit> units = new LinkedHashSet<OrganizationalUnit>(findByUserName(userName));
        List<Long> parentIds = ids(units);
        while (!parentIds.isEmpty()) {
            DetachedCriteria dc = DetachedCriteria.forClass(OrganizationalUnit.class);
            dc.add(Restrictions.in("parent.id", parentIds));
            List<OrganizationalUnit> children = findByCriteria(dc);
            // Dropping units already collected keeps them out of the next level, so the loop ends
            // even if parent links lead back; e.g. start {1}, children {2}, then the children of 2
            // give {1}, which is removed, so the next level is empty and the loop stops.
            children.removeAll(units);
            units.addAll(children);
            parentIds = ids(children);
        }
        return new ArrayList<OrganizationalUnit>(units);
    }

    private List<Long> ids(Iterable<OrganizationalUnit> units) {
        List<Long> ids = new ArrayList<Long>();
        for (OrganizationalUnit unit : units) {
            ids.add(unit.getId());
        }
        return ids;
    }
}
