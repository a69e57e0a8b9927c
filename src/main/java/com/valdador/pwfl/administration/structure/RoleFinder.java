/*
 * Contract for finding Role entities by position id, user name, a process activity in a package,
 * or a process definition.
 */
package com.valdador.pwfl.administration.structure;

import java.util.List;

/** Finds roles. */
public interface RoleFinder {

    List<Role> findByPosition(Long positionId);

    List<Role> findByUserName(String userName);

    Role findByActivity(String packageId, String processDefId, String activityDefId);

    List<Role> findByProcess(String processDefId);
}
