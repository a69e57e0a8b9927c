/*
 * A Hibernate entity for the engine's process rows. The numeric oid column is the entity id, while
 * the string id column is the process id that other code passes around.
 */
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

    /**
     * Lazy, so the definition loads on first access, which needs the session that loaded this
     * process to be open; CheckView compares the definition's id.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "processdefinition")
    private ProcessDefinition processDefinition;

    protected Process() {
    }

    public Process(Long id, String processId, ProcessDefinition processDefinition) {
        this.id = id;
        this.processId = processId;
        this.processDefinition = processDefinition;
    }

    public String getProcessId() {
        return processId;
    }

    public ProcessDefinition getProcessDefinition() {
        return processDefinition;
    }
}
