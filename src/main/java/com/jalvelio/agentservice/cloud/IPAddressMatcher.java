package com.jalvelio.agentservice.cloud;

import com.jalvelio.cloud.backuppayload.oio.HostAddress;

import java.util.function.Predicate;

/**
 * Byte-array representation of an IPv4 or IPv6 address and its mask, with a
 * {@code test} method to match addresses against it.
 */
interface IPAddressMatcher extends Predicate<HostAddress>
{
	/**
	 * Gets the byte-array representation of the address.
	 *
	 * @return the address bytes
	 */
	byte[] address();

	/**
	 * Gets the byte-array representation of the mask.
	 *
	 * @return the mask bytes
	 */
	byte[] mask();

	/**
	 * Indicates whether the given address matches the internal address and mask.
	 *
	 * @param host the address to match
	 * @return true if the given address matches the internal address and mask
	 */
	@Override
	boolean test(HostAddress host);
}
