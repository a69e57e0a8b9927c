package com.valdador.pwfl.administration.structure;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Services on roles. */
@Service("roleService")
@Transactional
public class RoleService {

    @Autowired
    private RoleDao dao;

    /**
     * The role of the participant roleId as the process sees it: the process's own role, else the package's
     * role; null when neither exists.
     */
    public Role getRole(String packageId, String processDefId, String roleId) {
        DetachedCriteria dc = DetachedCriteria.forClass(Role.class);
        dc.add(Restrictions.eq("packageId", packageId));
        dc.add(Restrictions.eq("roleId", roleId));
        dc.add(Restrictions.or(Restrictions.eq("processDefId", processDefId), Restrictions.isNull("processDefId")));
        // the process's role (non-null processDefId) sorts before the package's
        dc.addOrder(Order.asc("processDefId"));
        List<Role> roles = dao.findByCriteria(dc);
        return roles.isEmpty() ? null : roles.get(0);
    }
}
