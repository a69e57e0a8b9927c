package com.talrarex.ldap;

/** Why an LDAP domain refused a login. */
public enum LdapErrorCodes {
    /** Wrong user name or password. */
    INVALID_CREDENTIALS,
    /** The domain's server cannot be reached. */
    SERVER_UNAVAILABLE,
    /** The domain is not configured. */
    UNKNOWN_DOMAIN,
    /** Any other refusal of the server. */
    OTHER
}
