/*
 * A JPA entity mapped to pm_organizational_units that forms a tree. Each unit points to its parent
 * through parent_id, and subOus is the inverse side of that same link, so the parent column alone
 * decides the tree. The director is a Position, not a user.
 */
package com.valdador.pwfl.administration.structure;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import java.util.Set;

/** An organisational unit: part of its parent unit, directed by the holder of its director position. */
@Entity
@Table(name = "pm_organizational_units")
public class OrganizationalUnit {

    /**
     * IDENTITY has the database assign the id on insert, so it is null until the unit is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "name")
    private String name;

    @Column(name = "symbol")
    private String symbol;

    /**
     * A null parent marks a root unit, where a climb through parents stops.
     */
    @ManyToOne
    @JoinColumn(name = "parent_id")
    private OrganizationalUnit parent;

    @ManyToOne
    @JoinColumn(name = "director_position_id")
    private Position director;

    /**
     * mappedBy makes this the inverse side, so changing the set does not write parent_id.
     */
    @OneToMany(mappedBy = "parent")
    private Set<OrganizationalUnit> subOus;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSymbol() {
        return symbol;
    }

    public OrganizationalUnit getParent() {
        return parent;
    }

    public Position getDirector() {
        return director;
    }

    /** The units directly under this one. */
    public Set<OrganizationalUnit> getSubOus() {
        return subOus;
    }
}
