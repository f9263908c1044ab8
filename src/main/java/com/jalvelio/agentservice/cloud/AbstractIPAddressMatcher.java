package com.jalvelio.agentservice.cloud;

import com.jalvelio.cloud.backuppayload.oio.HostAddress;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Optional;

/**
 * Superclass for IP address matchers
 */
abstract class AbstractIPAddressMatcher implements IPAddressMatcher {
	protected final byte[] address;
	protected final byte[] mask;


	/**
	 * @param address Raw address bytes
	 * @param mask Mask bytes
	 * @throws java.lang.IllegalArgumentException if the address does not conform to the mask
	 */
	AbstractIPAddressMatcher(byte[] address, byte[] mask) {
		Preconditions.checkArgument(address.length > 0);
		Preconditions.checkArgument(address.length == mask.length);

		this.address = address;
		this.mask = mask;

		if (!addressCompliesWithMask()) {
			throw new IllegalArgumentException("Network address does not comply with mask");
		}
	}

	/**
	 * @param octets Number of octets in the raw address
	 * @param ip       String containing the address expression and optional netmask or prefix
	 * @throws java.lang.IllegalArgumentException if the given address does not conform to the mask
	 */
	AbstractIPAddressMatcher(int octets, String ip) {
		Preconditions.checkArgument(octets > 0);

		address = new byte[octets];
		mask = new byte[octets];

		int si = ip.lastIndexOf('/');
		if (si >= 0) {
			int maskBits = IPParseUtil.strictParseDecimal(ip.substring(si + 1), 0, octets * Byte.SIZE + 1);
			if (ip.indexOf('*') >= 0) {
				throw new IllegalArgumentException("Cannot combine netmask with wildcards");
			}
			parse(IPParseUtil.stripBrackets(ip.substring(0, si)));
			createMask(octets, maskBits);

			if (!addressCompliesWithMask()) {
				throw new IllegalArgumentException("Network address does not comply with mask");
			}
		} else {
			Arrays.fill(mask, (byte) 0xff);
			parse(IPParseUtil.stripBrackets(ip));
		}
	}

	protected abstract void parse(String ip);

	public boolean test(HostAddress addr) {
		Optional<byte[]> addrBytes = addr.getAddress();
		return addrBytes.isPresent() &&
				addrBytes.get().length == address.length &&
				Arrays.equals(and(addrBytes.get(), mask), and(address, mask));
	}

	/**
	 * @return {@code true} if the address doesn't have any bits set outside the mask
	 */
	private boolean addressCompliesWithMask() {
		byte[] err = and(address, not(mask));

		for (byte b : err) {
			if (b != 0) {
				return false;
			}
		}

		return true;
	}

	private void createMask(int octets, int bits) {
		for (int i = 0; i < octets; i++) {
			if (bits < 8) {
				mask[i] = (byte) (0xff << (8 - bits));
				break;
			} else {
				mask[i] = (byte) 0xff;
				bits -= 8;
			}
		}
	}

	@Override
	public byte[] address() {
		return Arrays.copyOf(address, address.length);
	}

	@Override
	public byte[] mask() {
		return Arrays.copyOf(mask, mask.length);
	}

	@Override
	public String toString() {
		String className = getClass().getName();
		int li = className.lastIndexOf('.');
		if (li >= 0) {
			className = className.substring(li + 1);
		}

		StringBuilder sb = new StringBuilder(className);
		sb.append('{');
		for (byte b : address) {
			hexByte(b, sb);
		}
		sb.append('/');
		for (byte b : mask) {
			hexByte(b, sb);
		}
		sb.append('}');

		return sb.toString();
	}

	private static byte[] and(byte[] a, byte[] b) {
		byte[] result = new byte[a.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) (a[i] & b[i]);
		}
		return result;
	}

	private static byte[] not(byte[] a) {
		byte[] result = new byte[a.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) ~a[i];
		}
		return result;
	}

	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	private static void hexByte(byte b, StringBuilder sb) {
		int i = b & 0xff;
		sb.append(DIGITS[i >>> 4]);
		sb.append(DIGITS[i & 0x0f]);
	}
}
