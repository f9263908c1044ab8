/*
 * Decides which origins go through a Jetty HTTP proxy by checking include and exclude patterns. A
 * pattern is either a host with one "*" wildcard or an address pattern for IpAddressMatcher, and
 * may add a port. Exclusions override inclusions.
 */
package com.jalvelio.agentservice.cloud;

import com.jalvelio.common.StringResource;

import org.eclipse.jetty.client.HttpProxy;
import org.eclipse.jetty.client.Origin;
import org.eclipse.jetty.util.HostPort;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.web.util.matcher.IpAddressMatcher;

class ExtendedHttpProxy extends HttpProxy {

	private static final Logger LOGGER = LoggerFactory.getLogger(ExtendedHttpProxy.class);

	private final StringResource strRes;

	ExtendedHttpProxy(StringResource strRes, String host, int port) {
		this(strRes, new Origin.Address(host, port), false);
	}

	private ExtendedHttpProxy(StringResource strRes, Origin.Address address, boolean secure) {
		super(address, secure);
		this.strRes = strRes;
	}

	@Override
	public boolean matches(Origin origin)
	{
		// Never proxy to ourselves
		if (getAddress().equals(origin.getAddress()))
			return false;

		// With no include patterns, every origin starts as proxied. Exclude patterns are checked
		// afterwards and override this.
		boolean result = getIncludedAddresses().isEmpty();

		Origin.Address address = origin.getAddress();

		for (String included : getIncludedAddresses())
		{
			if (matches(address, included))
			{
				result = true;
				break;
			}
		}

		for (String excluded : getExcludedAddresses())
		{
			try
			{
				if (matches(address, excluded))
				{
					result = false;
					break;
				}
			}
			catch (IllegalArgumentException ie) {
				// An exclude pattern that cannot be parsed only logs a warning and excludes
				// nothing.
				LOGGER.warn(strRes.format("proxy.could.not.resolve.address.1", excluded), ie);
			}
		}
		return result;
	}

	private boolean matches(Origin.Address address, String pattern)
	{
		HostPort hostPort = new HostPort(pattern);
		int port = hostPort.getPort();
		// A port of zero or less means the pattern named no port, so any port matches.
		boolean portMatches = port <= 0 || port == address.getPort();
		String hostPattern = port > 0 ? hostPort.getHost() : pattern;

		if (hostPattern.contains ("*"))
		{
			int star = hostPattern.indexOf('*');
			String prefix = hostPattern.substring(0, star);
			String suffix = hostPattern.substring(star + 1);
			String host = address.getHost();
			// A bare "*" matches nothing. The length check stops prefix and suffix from
			// overlapping: "ab*ba" rejects host "aba".
			return (prefix.length() > 0 || suffix.length() > 0)
					&& host.length() >= prefix.length() + suffix.length()
					&& host.startsWith(prefix) && host.endsWith(suffix) && portMatches;
		}
		IpAddressMatcher matcher = new IpAddressMatcher(hostPattern);
		return matcher.matches(address.getHost()) && portMatches;
	}
}
