package com.valdador.pwfl.administration.structure.role;

import java.util.Collection;

/** Roles to match: any of the role ids, of the package, of the process (each only when given). */
public class RoleFilter {

    private final Collection<String> roleIds;
    private final String packageId;
    private final String processDefId;

    public RoleFilter(Collection<String> roleIds, String packageId, String processDefId) {
        this.roleIds = roleIds;
        this.packageId = packageId;
        this.processDefId = processDefId;
    }

    public Collection<String> getRoleIds() {
        return roleIds;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getProcessDefId() {
        return processDefId;
    }
}
