/*
 * JPA entity read from usertable in the dbo schema, with oid as identity and userid as the login
 * name. Positions map back through Position.user, while groups come through the pm_user_groups
 * join table owned here. Only userName and email can be set; the other fields are read as stored.
 */
package com.valdador.pwfl.administration.user;

import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import com.valdador.pwfl.administration.structure.Position;

/** A user of the system; the engine's user table holds the users. */
@Entity
@Table(name = "usertable", schema = "dbo")
public class User {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "oid")
    private Long id;

    @Column(name = "userid")
    private String userName;

    @Column(name = "firstname")
    private String firstName;

    @Column(name = "lastname")
    private String lastName;

    @Column(name = "email")
    private String email;

    /**
     * UserService and the substitute lookup keep only users whose flag is set.
     */
    @Column(name = "active")
    private boolean active;

    @Column(name = "number")
    private String number;

    /**
     * Inverse side owned by Position.user; changing this set alone writes nothing.
     */
    @OneToMany(mappedBy = "user")
    private Set<Position> positions;

    @ManyToMany
    @JoinTable(name = "pm_user_groups", joinColumns = @JoinColumn(name = "user_id"),
            inverseJoinColumns = @JoinColumn(name = "group_id"))
    private Set<Group> groups;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /** The first and last name, as far as they are given. */
    public String getFullName() {
        // Nulls become empty strings before the trim, so with only a last name the result is that
        // name without a leading space, and with neither the result is empty.
        return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isActive() {
        return active;
    }

    public String getNumber() {
        return number;
    }

    public Set<Position> getPositions() {
        return positions;
    }
}
