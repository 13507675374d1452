package com.draterio.apputils;

/**
 * An account of the account manager: its name, its cloud server's URL, and the user and password
 * that the server takes.
 */
public class IFSAccount {

	private final String name;
	private final String serverUrl;
	private final String user;
	private final String password;

	public IFSAccount(String name, String serverUrl, String user, String password) {
		this.name = name;
		this.serverUrl = serverUrl;
		this.user = user;
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}
}
