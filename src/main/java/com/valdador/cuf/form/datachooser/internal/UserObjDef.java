package com.valdador.cuf.form.datachooser.internal;

import java.util.List;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.user.User;

/** A user of a data chooser row with the units and superiors attached when asked for. */
public class UserObjDef {

    private final User user;
    private List<OrganizationalUnit> ous;
    private List<User> superiors;

    public UserObjDef(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    public List<OrganizationalUnit> getOus() {
        return ous;
    }

    public void setOus(List<OrganizationalUnit> ous) {
        this.ous = ous;
    }

    public List<User> getSuperiors() {
        return superiors;
    }

    public void setSuperiors(List<User> superiors) {
        this.superiors = superiors;
    }
}
