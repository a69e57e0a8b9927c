/*
 * JPA entity for pm_docclass_actions that ties an action type to a document class and to the
 * archive event named by its source.
 */
package com.valdador.pwfl.archive;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/** An action of a document class, run on the archive event its source names. */
@Entity
@Table(name = "pm_docclass_actions")
public class DocumentClassAction {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A plain id rather than an association, so the finder filters on it without a join.
     */
    @Column(name = "docclass_id")
    private Long documentClassId;

    /**
     * The action service compares this with an event enum's name(), so stored values must match
     * that name exactly, case included.
     */
    @Column(name = "action_source")
    private String source;

    @Column(name = "action_type")
    private String type;

    public Long getId() {
        return id;
    }

    public String getType() {
        return type;
    }
}
