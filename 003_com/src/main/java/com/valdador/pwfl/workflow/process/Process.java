package com.valdador.pwfl.workflow.process;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/** A process instance (the engine's table). */
@Entity
@Table(name = "processes", schema = "dbo")
public class Process {

    @Id
    @Column(name = "oid")
    private Long id;

    @Column(name = "id")
    private String processId;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "processdefinition")
    private ProcessDefinition processDefinition;

    @Column(name = "name")
    private String name;

    @Column(name = "resourcerequesterid")
    private String creator;

    protected Process() {
    }

    public Process(Long id, String processId, ProcessDefinition processDefinition, String name, String creator) {
        this.id = id;
        this.processId = processId;
        this.processDefinition = processDefinition;
        this.name = name;
        this.creator = creator;
    }

    public Long getId() {
        return id;
    }

    public String getProcessId() {
        return processId;
    }

    public ProcessDefinition getProcessDefinition() {
        return processDefinition;
    }

    public String getName() {
        return name;
    }

    public String getCreator() {
        return creator;
    }
}
