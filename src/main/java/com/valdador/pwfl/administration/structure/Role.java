package com.valdador.pwfl.administration.structure;

import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

/**
 * A role: a participant of an XPDL package (roleId), defined for one process (processDefId) or for the whole
 * package (processDefId empty).
 */
@Entity
@Table(name = "pm_roles")
public class Role {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "roleid")
    private String roleId;

    @Column(name = "packageid")
    private String packageId;

    @Column(name = "processdefid")
    private String processDefId;

    @ManyToMany(mappedBy = "roles")
    private Set<Position> positions;

    public Long getId() {
        return id;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getProcessDefId() {
        return processDefId;
    }

    /** A role of the whole package, not of one process. */
    public boolean isPackageLevel() {
        return processDefId == null;
    }

    @Override
    public String toString() {
        return packageId + "/" + processDefId + "/" + roleId;
    }
}
