package com.jalvelio.agentservice.cloud;

import static com.jalvelio.agentservice.cloud.IPParseUtil.IPv4_ADDR_SIZE;
import static com.jalvelio.agentservice.cloud.IPParseUtil.IPv6_ADDR_SIZE;
import static com.jalvelio.agentservice.cloud.IPParseUtil.strictParseDecimalOctet;
import static com.jalvelio.agentservice.cloud.IPParseUtil.strictParseHexadecimalHextet;

import com.talrotro.shared.util.StringUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;

class IPAddressParser
{
	static byte[] parseIPv4AsBytes(String addr)
	{
		// strip optional brackets
		addr = IPParseUtil.stripBrackets(addr);

		// split the string into octets
		String[] octets = StringUtil.splitToArray(addr, '.');
		if (octets.length != IPv4_ADDR_SIZE)
			throw new IllegalArgumentException();

		// convert the octets to bytes
		return new byte[]{
			strictParseDecimalOctet(octets[0]),
			strictParseDecimalOctet(octets[1]),
			strictParseDecimalOctet(octets[2]),
			strictParseDecimalOctet(octets[3])};
	}

	static byte[] parseIPv6AsBytes(String addr)
	{
		// check for magic IPv6 literal net
		addr = IPParseUtil.convertIPv6LiteralNet(addr);

		// strip optional brackets
		addr = IPParseUtil.stripBrackets(addr);

		if ("::".equals(addr))
			return new byte[16];

		// split the string into hexadecimal hextets
		String[] hextets = StringUtil.splitToArray(addr, ':');

		// convert the hextets to bytes
		byte[] result = new byte[IPv6_ADDR_SIZE];
		boolean foundElision = false;
		int i = 0;
		int j = 0;

		// if the address starts with an elision, translate the elision to zeros and
		// move the parsing pointer past it
		if (addr.startsWith("::"))
		{
			foundElision = true;

			// this calculation assumes the elision is not just a :: for a full literal (handled above).
			// this validation must be done before any bytes are written to the result
			int remaining = 2 * (hextets.length - 2);
			if (j + remaining > result.length)
				throw new IllegalArgumentException();

			// skip the zeros of the elision
			j = result.length - remaining;
			i += 2;
		}

		for (; i < hextets.length; i++)
		{
			if (hextets[i].isEmpty())
			{
				if (foundElision)
				{
					// this is an error unless it's an end-anchored elision
					if (i < hextets.length - 1)
						throw new IllegalArgumentException();
				}
				else
				{
					foundElision = true;

					// add the elision zeros and move the parsing pointer past it
					int remaining = 2 * (hextets.length - i - 1);
					if (j + remaining > result.length)
						throw new IllegalArgumentException();

					// move the parsing pointer past the zeros
					j = result.length - remaining;
				}
			}
			else
			{
				int n = strictParseHexadecimalHextet(hextets[i]);
				if (j >= result.length)
					throw new IllegalArgumentException();
				result[j++] = (byte)(n >> 8);
				result[j++] = (byte)(n & 0xff);
			}
		}

		if (!foundElision && j != result.length)
			throw new IllegalArgumentException();

		return result;
	}

	static InetAddress parseIPv4InetAddress(String addr) throws UnknownHostException
	{
		try
		{
			return InetAddress.getByAddress(parseIPv4AsBytes(addr));
		}
		catch (IllegalArgumentException ex)
		{
			throw new UnknownHostException("Invalid IPv4 address");
		}
	}

	static InetAddress parseIPv6InetAddress(String addr) throws UnknownHostException
	{
		try
		{
			return InetAddress.getByAddress(parseIPv6AsBytes(addr));
		}
		catch (IllegalArgumentException ex)
		{
			throw new UnknownHostException("Invalid IPv6 address");
		}
	}
}
