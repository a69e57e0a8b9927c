/*
 * Looks up workflow roles for a position, a user, a single activity or a whole process. The
 * activity and process lookups read the process definition through SharkFunctions and treat each
 * activity's performer string as a role id. Those ids are then resolved against stored Role rows,
 * either through RoleService or through a Hibernate criteria query limited to the process's
 * package.
 */
package com.valdador.pwfl.administration.structure;

import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.support.BaseDao;
import com.valdador.pwfl.util.BaseFinderImpl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.enhydra.shark.xpdl.elements.Activities;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("roleFinder")
@Transactional
public class RoleFinderImpl extends BaseFinderImpl<Role, Long, RoleDao> implements
		RoleFinder {

	@Autowired
	private PositionFinder positionFinder;
	
	@Autowired
	private RoleService roleService;
	
	@Autowired
	public void setDao(RoleDao dao) {
		this.dao = dao;
	}

	public List<Role> findByPosition(Long positionId) {
		Position p = positionFinder.get(positionId);
		List<Role> roles = new ArrayList<Role>();
		// Copies the position's role collection into a new list, so callers receive a List rather
		// than the position's own collection.
		roles.addAll(p.getRoles());
		return roles;
	}

	public List<Role> findByUserName(String userName) {
		DetachedCriteria dc = DetachedCriteria.forClass(Role.class);
		// The aliases join Role to its positions and to each position's user. The restriction
		// therefore selects every role held through any position of the user with that name.
		dc = dc.createAlias("positions", "positions");
		dc = dc.createAlias("positions.user", "user");
		dc.add(Restrictions.eq("user.userName", userName));
		return findByCriteria(dc);
	}

	@Override
	public Role findByActivity(String packageId, String processDefId, String activityDefId) {
		// The matched activity's performer serves as the role id. getRoleId throws when the
		// activity id is not in the process definition.
		String roleId = getRoleId(packageId, processDefId, activityDefId);
		return roleService.getRole(packageId, processDefId, roleId);
	}

	/**
	 * The roles that perform activities of the process: the process's own roles and the package's roles
	 * of its activities' performers, both of the process's package.
	 */
	@Override
	public List<Role> findByProcess(String processDefId) {
		// The LinkedHashSet drops performers shared by several activities and keeps first-seen
		// order. Null or empty performers are skipped.
		Set<String> performers = new LinkedHashSet<String>();
		WorkflowProcess process = SharkFunctions.getWorkflowProcessByDefId(processDefId);
		Activities activities = process.getActivities();
		for (int i = 0; i < activities.size(); i++) {
			String performer = ((Activity) activities.get(i)).getPerformer();
			if (performer != null && !performer.isEmpty()) {
				performers.add(performer);
			}
		}
		// Returning early means no query runs with an empty IN list.
		if (performers.isEmpty()) {
			return new ArrayList<Role>();
		}
		DetachedCriteria dc = DetachedCriteria.forClass(Role.class);
		dc.add(Restrictions.in("roleId", performers));
		dc.add(Restrictions.eq("packageId", process.getPackage().getId()));
		// A null processDefId marks a role defined for the whole package. Both process-specific
		// and package-wide roles with a matching id therefore qualify.
		dc.add(Restrictions.or(Restrictions.eq("processDefId", processDefId), Restrictions.isNull("processDefId")));
		return findByCriteria(dc);
	}

	private String getRoleId(String packageId, String processDefId, String activityDefId) {
		WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(processDefId);
		Activities activities = wp.getActivities();
		for(int i = 0; i < activities.size(); i++){
			Activity activity = (Activity) activities.get(i);
			// The first activity whose id matches wins. Its performer is returned as is, even when
			// null.
			if(activity.getId().equals(activityDefId)){
				return activity.getPerformer();
			}
		}
		throw new RuntimeException("Nie znaleziono roli dla zadani: "+activityDefId);
	}

}
