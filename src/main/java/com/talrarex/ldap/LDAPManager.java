package com.talrarex.ldap;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

/**
 * Checks a user's password against an LDAP domain by a simple bind. Each domain is configured in the engine
 * settings under its name: LDAP.&lt;domain&gt;.Url (e.g. ldap://localhost:389) and LDAP.&lt;domain&gt;.UserDN, the
 * bind name with {0} standing for the user name (e.g. uid={0},ou=people,dc=example,dc=com).
 */
public class LDAPManager {
    private static final Logger log = Logger.getLogger(LDAPManager.class);

    private LdapErrorCodes errorCode;

    public boolean AuthorizeUserInDomain(String username, String password, String domainId) {
        errorCode = null;
        Properties settings = Shark.getInstance().getProperties();
        String url = settings.getProperty("LDAP." + domainId + ".Url");
        String userDN = settings.getProperty("LDAP." + domainId + ".UserDN");
        if (StringUtils.isBlank(url) || StringUtils.isBlank(userDN)) {
            log.warn("Brak konfiguracji domeny LDAP: " + domainId);
            errorCode = LdapErrorCodes.UNKNOWN_DOMAIN;
            return false;
        }
        if (StringUtils.isEmpty(password)) {
            // An empty password would make an anonymous bind, which proves nothing.
            errorCode = LdapErrorCodes.INVALID_CREDENTIALS;
            return false;
        }
        Hashtable<String, String> environment = new Hashtable<String, String>();
        environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        environment.put(Context.PROVIDER_URL, url);
        environment.put(Context.SECURITY_AUTHENTICATION, "simple");
        environment.put(Context.SECURITY_PRINCIPAL, MessageFormat.format(userDN, username));
        environment.put(Context.SECURITY_CREDENTIALS, password);
        try {
            new InitialDirContext(environment).close();
            return true;
        } catch (AuthenticationException e) {
            errorCode = LdapErrorCodes.INVALID_CREDENTIALS;
        } catch (CommunicationException e) {
            errorCode = LdapErrorCodes.SERVER_UNAVAILABLE;
        } catch (NamingException e) {
            errorCode = LdapErrorCodes.OTHER;
        }
        log.info("Domena " + domainId + " odrzuciła użytkownika " + username + ": " + errorCode);
        return false;
    }

    public LdapErrorCodes getErrorCode() {
        return errorCode;
    }
}
