/*
 * Computes a CRC-32 through MessageDigest, keeping the running value in a Java int. Each update
 * passes that value to native _update and stores what comes back. engineDigest writes the value as
 * four bytes and resets it to 0.
 */
package com.jalvelio.security.openssl;

import java.security.MessageDigest;

public final class CRC32 extends MessageDigest {

	static
	{
		Native.CheckLibrary();
	}

	/**
	 * The value starts at 0 and returns to 0 on every reset.
	 */
	private int crc = 0;

	public CRC32() {
		super("CRC32");
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	@Override
	protected int engineGetDigestLength() {
		return 4;
	}

	@Override
	protected void engineUpdate(byte input) {
		this.crc = _update(this.crc, input);
	}

	@Override
	protected void engineUpdate(byte[] input, int offset, int len) {
		this.crc = _update(this.crc, input, offset, len);
	}

	@Override
	protected byte[] engineDigest() {
		byte[] output = new byte[4];
		// The bytes are written big-endian, so a value of 0x12345678 gives 12 34 56 78.
		output[0] = (byte) ((this.crc >>> 24) & 0xFF);
		output[1] = (byte) ((this.crc >>> 16) & 0xFF);
		output[2] = (byte) ((this.crc >>> 8) & 0xFF);
		output[3] = (byte) ((this.crc >>> 0) & 0xFF);
		// engineDigest must leave the digest reset, and here that means setting crc back to 0.
		engineReset();
		return output;
	}

	@Override
	protected void engineReset() {
		this.crc = 0;
	}

	private native int _update(int crc, byte input);

	private native int _update(int crc, byte[] input, int offset, int len);

}
