package com.jalvelio.agentservice.cloud;

import static com.jalvelio.agentservice.cloud.IPParseUtil.IPv4_ADDR_SIZE;
import static com.jalvelio.agentservice.cloud.IPParseUtil.strictParseDecimalOctet;

import com.google.common.base.Preconditions;
import com.talrotro.shared.util.StringUtil;

import java.util.Arrays;

class IPv4AddressMatcher extends AbstractIPAddressMatcher
{
	IPv4AddressMatcher(byte[] address, byte[] mask)
	{
		super(address, mask);

		// Ensure we have only IPv4 octets
		Preconditions.checkArgument(address.length == IPv4_ADDR_SIZE);
	}

	IPv4AddressMatcher(String s)
	{
		super(IPv4_ADDR_SIZE, s);
	}

	@Override
	protected void parse(String s)
	{
		String[] octets = StringUtil.splitToArray(s, '.');
		if (octets.length > IPv4_ADDR_SIZE)
			throw new IllegalArgumentException();

		// convert the octets to address bytes
		int expansionCount = 0;
		int j = 0;
		for (int i = 0; i < octets.length; i++)
			if ("*".equals(octets[i]))
			{
				// only a single asterisk is allowed, otherwise the expansion is ambiguous
				if (expansionCount > 0)
					throw new IllegalArgumentException("Ambiguous wildcard");

				// the asterisk masks its own octet plus any octets missing from the
				// address, e.g. 'a.b.*' masks the last two octets
				int expandedOctets = IPv4_ADDR_SIZE - octets.length;
				expansionCount += expandedOctets;
				Arrays.fill(mask, j, j + expandedOctets + 1, (byte)0);
				j += expandedOctets + 1;
			}
			else
				address[j++] = strictParseDecimalOctet(octets[i]);
	}
}
