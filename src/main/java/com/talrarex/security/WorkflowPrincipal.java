package com.talrarex.security;

/** The credentials of a login: user name, password and, for a domain login, the LDAP domain. */
public class WorkflowPrincipal {

    private String username;
    private String password;
    private final String domainName;

    public WorkflowPrincipal(String username, String password, String domainName) {
        this.username = username;
        this.password = password;
        this.domainName = domainName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDomainName() {
        return domainName;
    }

    /** Domains are configured under their names, so the name identifies the domain. */
    public String getDomainId() {
        return domainName;
    }
}
