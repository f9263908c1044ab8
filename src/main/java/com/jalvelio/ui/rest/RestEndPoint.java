package com.jalvelio.ui.rest;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;

public interface RestEndPoint {
	String getBaseUri();

	/**
	 * Whether the service runs on another machine: its host is neither "localhost" nor a loopback
	 * address. A host that cannot be resolved counts as remote.
	 */
	default boolean isRemote() {
		String host = URI.create(getBaseUri()).getHost();
		if (host == null || host.equalsIgnoreCase("localhost")) {
			return false;
		}
		try {
			return !InetAddress.getByName(host).isLoopbackAddress();
		} catch (UnknownHostException ex) {
			return true;
		}
	}

	static RestEndPoint fixed(String baseUri) {
		return () -> {
			return baseUri;
		};
	}
}
