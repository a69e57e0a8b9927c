package com.talrarex.PlusEFaktura.util;

import com.talrarex.ini.INIFile;

/** The outgoing server and account through which a mailbox forwards messages. */
public class ForwardConfig {

	private final String username;
	private final String password;
	private final String host;
	private final String outgoingPort;
	private final String auth;

	/**
	 * The email address also serves as the login username. The other values are stored as given.
	 */
	public ForwardConfig(INIFile configFile, String email, String password, String smtpHost, String smtpPort, String auth) {
		this.username = email;
		this.password = password;
		this.host = smtpHost;
		this.outgoingPort = smtpPort;
		this.auth = auth;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getHost() {
		return host;
	}

	public String getOutgoingPort() {
		return outgoingPort;
	}

	public String getAuth() {
		return auth;
	}
}
