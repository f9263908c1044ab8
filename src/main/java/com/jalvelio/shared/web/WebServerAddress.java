/*
 * Immutable host, port and protocol value that Jackson builds through the validating constructor,
 * rejecting a blank address or an out-of-range port. Equality, hashing and toString cover all
 * three fields.
 */
package com.jalvelio.shared.web;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.Objects;

public class WebServerAddress {

	public static final String DEFAULT_PROTOCOL = "http";

	private final String address;
	private final int port;
	private final String protocol;

	@JsonCreator
	public WebServerAddress(
			@JsonProperty(value = "address", required = true) String address,
			@JsonProperty(value = "port") int port,
			@JsonProperty(value = "protocol") String protocol
			) {
		Preconditions.checkArgument(address != null && !address.trim().isEmpty(), "Address must not be empty");
		// Accepts 0 through 65535 inclusive: 8080 passes, while 70000 or -1 throws
		// IllegalArgumentException.
		Preconditions.checkArgument(port >= 0 && port <= 65535, "Invalid port number");
		this.address = address;
		this.port = port;
		// Only null is replaced with http; an empty protocol string is kept as given.
		this.protocol = protocol == null? DEFAULT_PROTOCOL : protocol;
	}

	/**
	 * Needed because the getter is named getHost: without it the value would be written as host,
	 * and reading it back would fail the required address property.
	 */
	@JsonProperty(value = "address")
	public String getHost() {
		return address;
	}

	public int getPort() {
		return port;
	}

	public String getProtocol() {
		return protocol;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		WebServerAddress that = (WebServerAddress) o;
		return port == that.port && Objects.equals(protocol, that.protocol) && Objects.equals(address, that.address);
	}

	@Override
	public int hashCode() {
		return Objects.hash(address, port, protocol);
	}

	@Override
	public String toString() {
		return "WebServerAddress{" +
				"protocol=" + protocol +
				", address=" + address +
				", port=" + port +
				'}';
	}
}
