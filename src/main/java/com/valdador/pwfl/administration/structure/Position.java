/*
 * JPA entity for pm_positions that links one user and one organisational unit through foreign
 * keys, its roles through the pm_position_roles join table, and the units it directs.
 */
package com.valdador.pwfl.administration.structure;

import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import com.valdador.pwfl.administration.user.User;

/** A position in an organisational unit, held by one user, with its roles; a director's position directs units. */
@Entity
@Table(name = "pm_positions")
public class Position {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "name")
    private String name;

    @ManyToOne
    @JoinColumn(name = "user_id")
    private User user;

    @ManyToOne
    @JoinColumn(name = "organizational_unit_id")
    private OrganizationalUnit organizationalUnit;

    /**
     * Owning side of the role link; Role.positions maps back to it, so only changes made here are
     * written.
     */
    @ManyToMany
    @JoinTable(name = "pm_position_roles", joinColumns = @JoinColumn(name = "position_id"),
            inverseJoinColumns = @JoinColumn(name = "role_id"))
    private Set<Role> roles;

    /**
     * Inverse side: OrganizationalUnit's director column owns this link, so adding to this set
     * alone writes nothing.
     */
    @OneToMany(mappedBy = "director")
    private Set<OrganizationalUnit> directoredUnits;

    public String getName() {
        return name;
    }

    public User getUser() {
        return user;
    }

    public OrganizationalUnit getOrganizationalUnit() {
        return organizationalUnit;
    }

    public Set<Role> getRoles() {
        return roles;
    }
}
