/*
 * Tries addr as IPv4, then IPv6; if both fail, rethrows the IPv4 error with the IPv6 one
 * suppressed.
 */
package com.jalvelio.agentservice.cloud;

class IPAddressMatcherFactory
{
	static IPAddressMatcher createMatcher(String addr)
	{
		try
		{
			return new IPv4AddressMatcher(addr);
		}
		catch (IllegalArgumentException ex1)
		{
			try
			{
				return new IPv6AddressMatcher(addr);
			}
			catch (IllegalArgumentException ex)
			{
				ex1.addSuppressed(ex);
				throw ex1;
			}
		}
	}
}
