/*
 * Holds the host, port and credentials used to reach a database over the network. Construction
 * checks them, so no instance exists with an empty host, an out-of-range port or missing
 * credentials. Jackson builds it through the annotated constructor, so deserialized input passes
 * the same checks.
 */
package com.jalvelio.orarman.interop;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.ALWAYS)
public class TnsConnectionInfo
{
	private final String host;
	private final int port;
	private final NetAuthCredentials netAuthCredentials;
	
	public TnsConnectionInfo(NetAuthCredentials netAuthCredentials)
	{
		// Defaults to the local loopback address on port 1521.
		this("127.0.0.1", 1521, netAuthCredentials);
	}
	
	@JsonCreator
	public TnsConnectionInfo(
		@JsonProperty("host") String host,
		@JsonProperty("port") int port,
		@JsonProperty("netAuthCredentials") NetAuthCredentials netAuthCredentials)
	{
		if (host == null || host.isEmpty())
		{
			throw new IllegalArgumentException("host must be specified");
		}
		// Accepts 0 through 65535 inclusive (0xFFFF is 65535), so 65536 or -1 throws.
		if (port < 0 || port > 0xFFFF)
		{
			throw new IllegalArgumentException("port must be in range 0 - 65535");
		}
		if (netAuthCredentials == null)
		{
			throw new IllegalArgumentException("netAuthCredentials must be specified");
		}
		this.host = host;
		this.port = port;
		this.netAuthCredentials = netAuthCredentials;
	}
	
	public String getHost()
	{
		return this.host;
	}
	
	public int getPort()
	{
		return this.port;
	}
	
	public NetAuthCredentials getNetAuthCredentials()
	{
		return this.netAuthCredentials;
	}
	
	@Override
	public String toString()
	{
		return "TnsConnectionInfo{"
			+ "host='" + this.host + '\''
			+ ", port=" + this.port
			+ ", netAuthCredentials=" + this.netAuthCredentials
			+ '}';
	}
}
