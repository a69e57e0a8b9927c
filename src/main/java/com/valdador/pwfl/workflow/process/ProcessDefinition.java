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

    protected ProcessDefinition() {
    }

    public ProcessDefinition(Long id, String processDefinitionId) {
        this.id = id;
        this.processDefinitionId = processDefinitionId;
    }

    public String getProcessDefinitionId() {
        return processDefinitionId;
    }
}
