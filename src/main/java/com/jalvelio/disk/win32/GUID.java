package com.jalvelio.disk.win32;

import com.google.common.base.Preconditions;
import com.google.common.io.BaseEncoding;

import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

public class GUID {

	private final byte[] bytes;

	/**
	 * The caller's array is kept without copying, so the caller must not change it afterwards, or
	 * equals and hashCode change with it. A null array fails with NullPointerException, and any
	 * length but 16 with IllegalArgumentException.
	 */
	GUID(final byte[] bytes) {
		Preconditions.checkArgument(Preconditions.checkNotNull(bytes, "bytes").length == 16);
		this.bytes = bytes;
	}

	GUID(final UUID uuid) {
		final long msb = uuid.getMostSignificantBits();
		final long lsb = uuid.getLeastSignificantBits();
		final byte[] out = new byte[16];
		// The first three UUID fields are stored little-endian and the last eight bytes as they
		// are. For example, UUID 00112233-4455-6677-8899-aabbccddeeff is stored as 33 22 11 00 55
		// 44 77 66 88 99 aa bb cc dd ee ff.
		out[0] = (byte) ((msb >> 32) & 0xFF);
		out[1] = (byte) ((msb >> 40) & 0xFF);
		out[2] = (byte) ((msb >> 48) & 0xFF);
		out[3] = (byte) ((msb >> 56) & 0xFF);
		out[4] = (byte) ((msb >> 16) & 0xFF);
		out[5] = (byte) ((msb >> 24) & 0xFF);
		out[6] = (byte) (msb & 0xFF);
		out[7] = (byte) ((msb >> 8) & 0xFF);
		out[8] = (byte) ((lsb >> 56) & 0xFF);
		out[9] = (byte) ((lsb >> 48) & 0xFF);
		out[10] = (byte) ((lsb >> 40) & 0xFF);
		out[11] = (byte) ((lsb >> 32) & 0xFF);
		out[12] = (byte) ((lsb >> 24) & 0xFF);
		out[13] = (byte) ((lsb >> 16) & 0xFF);
		out[14] = (byte) ((lsb >> 8) & 0xFF);
		out[15] = (byte) (lsb & 0xFF);
		this.bytes = out;
	}

	/**
	 * Decodes a GUID from the System bytes format: the first 8 bytes are all little-endian/Intel.
	 *
	 * @param bytes array of 16 bytes containing a system encoded form of a GUID
	 *
	 * @return non <code>null</code> GUID instance
	 */
	public static GUID decodeFromSystem(final byte[] bytes) {
		return new GUID(bytes);
	}

	/**
	 * Decodes a GUID from the bytes used in java.util.UUID
	 *
	 * @param uuid
	 * @return non <code>null</code> GUID instance
	 */
	public static GUID decodeFromJava(final UUID uuid) {
		return new GUID(uuid);
	}

	/**
	 * Decodes a GUID from a string of the JAVA form: 8-4-4-4-12 format, with hex digits in lowercase:
	 *
	 * @param string a string of the form returned by toString to parse
	 * @return non <code>null</code> GUID instance
	 * @throws GUIDFormatException if the string representation is an invalid format
	 */
	public static GUID decodeFromJava(final String string) throws GUIDFormatException {
		try {
			return new GUID(UUID.fromString(string));
		} catch (IllegalArgumentException ex) {
			throw new GUIDFormatException(ex.getMessage(), ex);
		}
	}

	/**
	 * Decodes a GUID from a string of the form 32 digits (twice the size of a guid in bytes). Hyphens are ignored.
	 * Case is ignored.
	 *
	 * @param string a string of the form returned by toString to parse
	 * @return non <code>null</code> GUID instance
	 * @throws GUIDFormatException if the string representation is an invalid format
	 */
	public static GUID decode(final String string) throws GUIDFormatException {
		if (string.isEmpty()) {
			throw new GUIDFormatException("Zero length string");
		}
		// Hyphens are dropped wherever they appear, so grouping is never checked and only the 32
		// remaining digits count. Lowercasing is needed because the decoder accepts lowercase
		// digits only.
		final String guidString = string.replaceAll("-", "").toLowerCase(Locale.ENGLISH);
		if (guidString.length() != (16 * 2)) {
			throw new GUIDFormatException("Wrong length string");
		}
		final BaseEncoding baseEncoding = BaseEncoding.base16().lowerCase();
		if (!baseEncoding.canDecode(guidString)) {
			throw new GUIDFormatException("Invalid hex input");

		}

		// Bytes are taken in text order with no field swap, unlike decodeFromJava(String).
		final byte[] bytes = baseEncoding.decode(guidString);
		return new GUID(bytes);
	}

	/**
	 * Converts this GUID to a UUID - java's internal representation of a guid
	 *
	 * @return non <code>null</code> UUID
	 */
	public UUID toUUID() {
		// This is the inverse of the UUID constructor: it turns the first three fields back to
		// big-endian, so decodeFromJava(u).toUUID() equals u.
		long msb = (bytes[3] & 0xFF);
		msb = (msb << 8) | (bytes[2] & 0xFF);
		msb = (msb << 8) | (bytes[1] & 0xFF);
		msb = (msb << 8) | (bytes[0] & 0xFF);
		msb = (msb << 8) | (bytes[5] & 0xFF);
		msb = (msb << 8) | (bytes[4] & 0xFF);
		msb = (msb << 8) | (bytes[7] & 0xFF);
		msb = (msb << 8) | (bytes[6] & 0xFF);

		long lsb = (bytes[8] & 0xFF);
		lsb = (lsb << 8) | (bytes[9] & 0xFF);
		lsb = (lsb << 8) | (bytes[10] & 0xFF);
		lsb = (lsb << 8) | (bytes[11] & 0xFF);
		lsb = (lsb << 8) | (bytes[12] & 0xFF);
		lsb = (lsb << 8) | (bytes[13] & 0xFF);
		lsb = (lsb << 8) | (bytes[14] & 0xFF);
		lsb = (lsb << 8) | (bytes[15] & 0xFF);

		return new UUID(msb, lsb);
	}

	/**
	 * Returns the style independent byte representation of the guid.
	 *
	 * @return a copy of the byte array, which is exactly 16 bytes
	 */
	public byte[] toBytes() {
		return Arrays.copyOf(bytes, 16);
	}

	@Override public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		// Because getClass is compared, a subclass instance never equals a GUID.
		if ((o == null) || (getClass() != o.getClass())) {
			return false;
		}

		final GUID guid = (GUID) o;

		return Arrays.equals(this.bytes, guid.bytes);

	}

	@Override public int hashCode() {
		return Arrays.hashCode(bytes);
	}

	/**
	 * Converts this GUID to string of the JAVA form: 8-4-4-4-12 format, with hex digits in lowercase:
	 *
	 * @return a non <code>null</code> string
	 */
	@Override public String toString() {
		final BaseEncoding baseEncoding = BaseEncoding.base16().lowerCase();
		// Prints the stored bytes in order, without the field swap that toUUID applies. The
		// example above therefore prints 33221100-5544-7766-8899-aabbccddeeff, not the UUID text.
		// decode reads this string back to an equal GUID; decodeFromJava(String) would not.
		return baseEncoding.encode(bytes, 0, 4) + '-' +
		       baseEncoding.encode(bytes, 4, 2) + '-' +
		       baseEncoding.encode(bytes, 6, 2) + '-' +
		       baseEncoding.encode(bytes, 8, 2) + '-' +
		       baseEncoding.encode(bytes, 10, 6);
	}
}
