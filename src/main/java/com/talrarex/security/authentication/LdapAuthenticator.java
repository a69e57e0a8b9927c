/*
 * Authenticates a principal against an LDAP domain and, on success, passes it to the inherited
 * system login. A universal password skips the LDAP check entirely.
 */
package com.talrarex.security.authentication;

import com.talrarex.ldap.LDAPManager;
import com.talrarex.ldap.LdapErrorCodes;
import com.talrarex.security.WorkflowPrincipal;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class LdapAuthenticator extends SharkAuthenticator {
	private Logger log = Logger.getLogger(LdapAuthenticator.class);
	
	private LdapErrorCodes errorCode;
	
	public LdapAuthenticator(WorkflowPrincipal principal,
			HttpSession session) {
		super(principal, session, AuthenticationInterceptor.LoginType.LDAP);
	}

	@Override
	public boolean authenticate() {
		boolean valid = true;
		log.debug("Uwierzytelnianie użytkownika: " + username + " w LDAP");

		if (isUniversalPassword()) {
			log.info("Nastąpi logowanie użytkownika hasłem uniwersalnym.");
			principal.setPassword("");
			return super.authenticate();
		}
		
		log.debug("Wywoływanie interceptora przed logowaniem do LDAP. " +
				"Użytkownik: " + principal.getUsername() + ", domena: " +
				principal.getDomainName());
		
		// The interceptor hook runs only for a real LDAP attempt and always before the directory
		// call, so it can adjust the principal first.
		interceptor.beforeLdapLogin(principal);
		
		LDAPManager ldap = new LDAPManager();
		valid = ldap.AuthorizeUserInDomain(
				principal.getUsername(), 
				principal.getPassword(), 
				principal.getDomainId());
		
		if (valid) {
			log.debug("Uwierzytelnianie użytkownika: " + principal.getUsername() +
					" w LDAP w domenie: " + principal.getDomainName() + " powiodło się. " +
					"Logowanie do systemu.");
			// The LDAP password is blanked before the inherited check, so Shark's validateUser
			// receives the cleared value rather than the directory password.
			principal.setPassword("");
			return super.authenticate();
		} else {
			// Set only when the LDAP check fails. It stays null after a success or the
			// universal-password path and is not reset between calls.
			this.errorCode = ldap.getErrorCode();
			return false;
		}
	}

	public LdapErrorCodes getErrorCode() {
		return errorCode;
	}

}
