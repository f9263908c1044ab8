/*
 * Strict parsers for IP address text: decimal octets, hexadecimal hextets, optional surrounding
 * brackets and the ipv6-literal.net name form. Number errors throw NumberFormatException, a
 * subclass of IllegalArgumentException, so callers that catch IllegalArgumentException catch both.
 */
package com.jalvelio.agentservice.cloud;

import com.google.common.base.Preconditions;

class IPParseUtil
{
	static final int IPv4_ADDR_SIZE = 4;
	static final int IPv6_ADDR_SIZE = 16;

	/**
	 * min is inclusive and max exclusive; only ASCII digits are allowed, with no sign, and leading
	 * zeros are accepted. For example, "256" with max 256 fails once the running value reaches
	 * 256.
	 */
	static int strictParseDecimal(String s, int min, int max)
	{
		if (min >= max)
			throw new IllegalArgumentException();

		if (s.isEmpty())
			throw new NumberFormatException();

		int n = 0;
		for (char ch : s.toCharArray())
		{
			if (ch < '0' || ch > '9')
				throw new NumberFormatException();

			int digit = ch - '0';
			long n2 = n * 10 + digit;
			if (n2 >= max)
				throw new NumberFormatException(s + " > " + max);

			n = (int)n2;
		}

		if (n < min)
			throw new NumberFormatException(s + " < " + min);

		return n;
	}

	static byte strictParseDecimalOctet(String s)
	{
		// a valid octet is a 1-3 digit decimal number
		if (s.length() > 3)
			throw new NumberFormatException();

		// Values 128 to 255 become negative bytes with the same bits, e.g. 200 is stored as -56
		// (0xC8).
		return (byte)strictParseDecimal(s, 0, 256);
	}

	static int strictParseHexadecimalHextet(String s)
	{
		// a valid hextet is a 1-4 digit hexadecimal number
		if (s.isEmpty() || s.length() > 4)
			throw new NumberFormatException("'" + s + "'");

		// accumulate the digits as we go along
		int n = 0;
		for (char ch : s.toCharArray())
		{
			int digit;
			if (ch >= '0' && ch <= '9')
				digit = ch - '0';
			else if (ch >= 'a' && ch <= 'f')
				digit = ch - 'a' + 10;
			else if (ch >= 'A' && ch <= 'F')
				digit = ch - 'A' + 10;
			else
				throw new NumberFormatException("'" + s + "'");

			// The digits accumulate left to right, e.g. "fe80" gives 15, 254, 4072, then 65152
			// (0xfe80).
			n = n * 16 + digit;

			// range check (i.e. 0-0xffff)
			if (n > 0xffff)
				throw new NumberFormatException("'" + s + "'");
		}

		return n;
	}

	static String stripBrackets(String addr)
	{
		Preconditions.checkNotNull(addr);
		// Brackets are removed only when both ends have them; "[::1" is returned unchanged.
		if (!addr.isEmpty() && addr.charAt(0) == '[' && addr.charAt(addr.length() - 1) == ']')
			return addr.substring(1, addr.length() - 1);

		return addr;
	}

	static String convertIPv6LiteralNet(String addr)
	{
		// The check ignores case, and 17 is the length of ".ipv6-literal.net". For example,
		// "fe80--1.ipv6-literal.net" becomes "fe80::1".
		if (addr.toLowerCase().endsWith(".ipv6-literal.net"))
		{
			// translate the magic domain name back to an IPv6 literal
			return addr.substring(0, addr.length() - 17).replace('-', ':');
		}

		return addr;
	}
}
