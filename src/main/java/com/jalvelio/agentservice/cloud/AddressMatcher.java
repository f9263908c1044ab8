package com.jalvelio.agentservice.cloud;

import com.jalvelio.cloud.backuppayload.oio.HostAddress;
import com.google.common.base.Preconditions;

import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Predicate to match a hostname pattern against a given address.
 * <p>
 * The host matches against the hostname pattern according to the rules of {@link WildcardStringPredicate}.
 * <p>
 * If the hostname part of the pattern is a valid IP address pattern {@link IPAddressMatcherFactory#createMatcher(String)}
 * it is matched accordingly. (See {@link IPAddressMatcher} for details on IP address pattern matching)
 * <p>
 * If the port number part of the pattern is {@code -1} (not specified) it is ignored. Otherwise the port number must
 * match the port part of the pattern.
 */
class AddressMatcher implements Predicate<String> {
	private static final Logger log = LoggerFactory.getLogger(AddressMatcher.class);

	private static final int MIN_PORT = 0;
	private static final int MAX_PORT = 65536;

	private final HostAddress host;
	private final int port;


	/**
	 * @param host Host address to match
	 * @param port Port number
	 */
	AddressMatcher(HostAddress host, int port) {
		this.host = host;
		this.port = port;
	}

	@Override
	public boolean test(String pattern) {
		Preconditions.checkNotNull(pattern);

		try {
			pattern = pattern.trim();

			if (pattern.isEmpty()) {
				log.trace("Not matching empty pattern");
				return false;
			}

			HostPort hp = parseHostPort(pattern);

			//pattern has a port number, and doesn't match our port number
			if (hp.port != -1 && hp.port != port) {
				log.trace("Port number {} does not match pattern '{}'", port, pattern);
				return false;
			}

			try {
				IPAddressMatcher m = IPAddressMatcherFactory.createMatcher(hp.host);
				return m.test(host);
			} catch (IllegalArgumentException ex) {
				//not IP address, treat as hostname
				log.trace("Host is not a valid IP address pattern, treating as hostname", ex);

				WildcardStringPredicate hostnamePredicate = new WildcardStringPredicate(hp.host, false);

				return hostnamePredicate.test(host.getHostname()) ||
						host.getCanonicalHostname().isPresent() &&
								hostnamePredicate.test(host.getCanonicalHostname().get());
			}
		} catch (IllegalArgumentException ex) {
			log.debug("Not matching invalid pattern '{}'", pattern);
			return false;
		}
	}

	private static HostPort parseHostPort(String name) {
		int colon = name.lastIndexOf(':');
		if (-1 != colon) {
			try {
				return new HostPort(
						name.substring(0, colon),
						IPParseUtil.strictParseDecimal(name.substring(colon + 1), MIN_PORT, MAX_PORT));
			} catch (NumberFormatException ex) {
				//treat as hostname
			}
		}

		return new HostPort(name, -1);
	}

	private static class HostPort {
		final String host;
		final int port;

		HostPort(String host, int port) {
			this.host = host;
			this.port = port;
		}

		@Override
		public String toString() {
			return "HostPort{host='" + host + "', port=" + port + "}";
		}
	}
}
