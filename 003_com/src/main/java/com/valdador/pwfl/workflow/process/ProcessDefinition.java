package com.valdador.pwfl.workflow.process;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/** A process definition of a package version that processes were created from (the engine's table). */
@Entity
@Table(name = "processdefinitions", schema = "dbo")
public class ProcessDefinition {

    @Id
    @Column(name = "oid")
    private Long id;

    @Column(name = "processdefinitionid")
    private String processDefinitionId;

    @Column(name = "packageid")
    private String packageId;

    @Column(name = "processdefinitionversion")
    private String version;

    @Column(name = "name")
    private String name;

    protected ProcessDefinition() {
    }

    public ProcessDefinition(Long id, String processDefinitionId, String packageId, String version, String name) {
        this.id = id;
        this.processDefinitionId = processDefinitionId;
        this.packageId = packageId;
        this.version = version;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getProcessDefinitionId() {
        return processDefinitionId;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }
}
