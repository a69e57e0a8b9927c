/*
 * JPA entity for pm_substitutions that names a substituted user and a substitute user, optionally
 * narrowed to a process definition id and a role. Start and finish are stored as epoch
 * milliseconds in Long columns. The accessors convert them to and from Joda LocalDateTime in the
 * JVM's default time zone and pass null through unchanged.
 */
package com.valdador.pwfl.administration.substitution;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.joda.time.LocalDateTime;

import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;

/**
 * A substitution: the substitute takes the substituted user's tasks from the start date to the finish date
 * (open-ended without one), for one process and role or, when they are empty, for all. Dates are stored as
 * milliseconds.
 */
@Entity
@Table(name = "pm_substitutions")
public class Substitution {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "processdefid")
    private String processDefId;

    @ManyToOne
    @JoinColumn(name = "role_id")
    private Role role;

    @ManyToOne
    @JoinColumn(name = "substituted_id")
    private User substituted;

    @ManyToOne
    @JoinColumn(name = "substitute_id")
    private User substitute;

    /**
     * Queries compare this column as a number with the current time in milliseconds, so it must
     * stay in that unit.
     */
    @Column(name = "startdate")
    private Long lStartDate;

    /**
     * Null leaves the substitution without an end; the substitute lookup treats it as still
     * running.
     */
    @Column(name = "finishdate")
    private Long lFinishDate;

    public Long getId() {
        return id;
    }

    public String getProcessDefId() {
        return processDefId;
    }

    public void setProcessDefId(String processDefId) {
        this.processDefId = processDefId;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    public User getSubstituted() {
        return substituted;
    }

    public void setSubstituted(User substituted) {
        this.substituted = substituted;
    }

    public User getSubstitute() {
        return substitute;
    }

    public void setSubstitute(User substitute) {
        this.substitute = substitute;
    }

    public LocalDateTime getStartDate() {
        // new LocalDateTime(long) reads the instant in the default zone, the reverse of
        // toDateTime() in the setter, so a value written and read under one zone comes back
        // unchanged.
        return lStartDate == null ? null : new LocalDateTime(lStartDate);
    }

    public void setStartDate(LocalDateTime startDate) {
        // toDateTime() uses the default zone; a local time that falls in a daylight-saving gap has
        // no instant there and makes it throw.
        lStartDate = startDate == null ? null : startDate.toDateTime().getMillis();
    }

    public LocalDateTime getFinishDate() {
        return lFinishDate == null ? null : new LocalDateTime(lFinishDate);
    }

    public void setFinishDate(LocalDateTime finishDate) {
        lFinishDate = finishDate == null ? null : finishDate.toDateTime().getMillis();
    }
}
