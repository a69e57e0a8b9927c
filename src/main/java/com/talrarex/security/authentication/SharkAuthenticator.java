/*
 * Validates a principal against the Shark workflow engine and the user service, and is the base
 * that LDAP login extends. authenticate runs canAuthenticate, which checks the raw username, may
 * prefix it with the domain, calls the pre-login interceptor, checks the password in Shark, and
 * finally requires the account to be active. Only when every step passes does
 * authenticationSuccess run. The principal is mutated along the way: its username may gain a
 * "domain/" prefix.
 */
package com.talrarex.security.authentication;

import com.talrarex.security.WorkflowPrincipal;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.util.ServiceFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

public class SharkAuthenticator extends AbstractAuthenticator {
	private static final Logger log =
			Logger.getLogger(SharkAuthenticator.class);
	
	public SharkAuthenticator(WorkflowPrincipal principal, HttpSession session, AuthenticationInterceptor.LoginType loginType) {
		super(principal, session, loginType);
	}

	public boolean authenticate() {
		log.debug("Uwierzytelnianie użytkownika: " + principal.getUsername() +
				" w systemie poprzez: " + loginType);
		boolean sharkAuthenticationPassed = canAuthenticate();
		if (sharkAuthenticationPassed) {
			log.info("Uwierzytelniono użytkownika " + principal.getUsername() + " w systemie.");
		} else {
			log.info("Uwierzytelnianie użytkownika " + principal.getUsername() + " w systemie nie powiodło się");
			return false;
		}
		
		// Reached only when every check in canAuthenticate passed.
		authenticationSuccess();
		
		return true;
	}
	
	private boolean canAuthenticate() {
		if (!prepareUsername()) return false;
		
		if (!isUniversalPassword()) {
			log.debug("Wywoływanie interceptora przed logowaniem do systemu. " +
					"Użytkownik: " + principal.getUsername() + ", domena: " +
					principal.getDomainName());

			interceptor.beforeSystemLogin(principal, loginType);
		}
		
		log.debug("Uwierzytelnianie w shark'u. " + "Użytkownik: " + principal.getUsername() + ", domena: " + principal.getDomainName());
		
		boolean sharkAuthenticationPassed = false;
		
		// With case-sensitive login on, Shark is consulted only if the database holds a userid
		// exactly equal to the name. Otherwise Shark alone decides.
		if(SystemProperties.getBoolean(DefinedSystemParameter.CASE_SENSITIVE_LOGIN)) {
			// check with db if sensitive case
			if(validateUserName(principal.getUsername())) {
				sharkAuthenticationPassed = Shark.getInstance().validateUser(principal.getUsername(), principal.getPassword());
			}
		}
		else {
			sharkAuthenticationPassed = Shark.getInstance().validateUser(principal.getUsername(), principal.getPassword());
		}
		
		// The short-circuit means the user service is queried only after Shark accepted the
		// password.
		return sharkAuthenticationPassed && userIsActive(principal.getUsername());
	}
	
	private boolean prepareUsername() {
		// A slash is rejected in the raw name because the domain prefix added below uses it as the
		// separator. This step also fails on a second call with the same domain-login principal,
		// since the prefix is already there.
		if (principal.getUsername().contains("/")) {
			log.warn("Nazwa logowania nie może zawierać znaku '/' - "
					+ "prawdopodobna próba zalogowania się na użytkownika "
					+ "domenowego bez autoryzacji w LDAP.");
			return false;
		}
		
		if (domainLogin) {
			principal.setUsername(principal.getDomainName() + "/" + principal.getUsername());
		}
		
		return true;
	}
	
	private boolean validateUserName(String username) {
		Connection con = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		
		String sQuery = "select userid from usertable "
				+" where userid=?";
		
		log.debug("sQuery: " + sQuery);
		
		try {

			con = DBUtils.connectToDB();
			// A closed connection is treated as no match rather than an error.
			if(con.isClosed()) {
				return false;
			}

			st = con.prepareStatement(sQuery);
			st.setString(1, username);
			rs = st.executeQuery();

			if (rs.next()) {
				log.debug(rs.getString("userid"));
				// Only the first row is checked. The Java equals comparison rejects a stored
				// userid that differs from the input only in letter case, even when the SQL
				// comparison matched it.
				return rs.getString("userid").equals(username);
				
			} else {
				return false;
			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		} finally {
			// Closing the statement also closes its result set under JDBC rules. The connection is
			// released on every path, including the early returns.
			if (st != null) {
				try {
					st.close();
				} catch (SQLException sqle) {
					log.error(sqle.getMessage(), sqle);
				}
			}
			DBUtils.closeConnection(con);
		}
	}
	
	private boolean userIsActive(String userName) {
		boolean isActive = ServiceFactory.getUserService()
				.isActive(userName);
		log.debug("User " + userName + " is " + (isActive ? "active." : "inactive."));
		return isActive;
	}

}
