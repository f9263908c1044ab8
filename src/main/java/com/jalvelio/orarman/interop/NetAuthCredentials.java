/*
 * Keeps the username, password and connect identifier needed to log in over the network, checked
 * once when built and fixed afterwards.
 */
package com.jalvelio.orarman.interop;

public class NetAuthCredentials {
	private final String username;
	private final String password;
	private final NetConnectId netConnectId;

	/**
	 * Rejects a null or empty username or password and a null connect id with
	 * IllegalArgumentException; a whitespace-only string still passes.
	 */
	public NetAuthCredentials(String username, String password, NetConnectId netConnectId) {
		if (username == null || username.isEmpty())
			throw new IllegalArgumentException("username must be specified");
		if (password == null || password.isEmpty())
			throw new IllegalArgumentException("password must be specified");
		if (netConnectId == null)
			throw new IllegalArgumentException("netConnectId must be specified");

		this.username = username;
		this.password = password;
		this.netConnectId = netConnectId;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public NetConnectId getNetConnectId() {
		return netConnectId;
	}

	@Override
	public String toString() {
		// The password is printed as **** so that logging this object does not show it.
		return "NetAuthCredentials{" + "username='" + username + '\'' + ", password=****, netConnectId=" + netConnectId + '}';
	}
}
