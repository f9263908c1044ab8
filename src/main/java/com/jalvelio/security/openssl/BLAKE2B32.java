/*
 * Fixes BLAKE2b at a 32-byte digest and offers static one-shot hashing of up to 32 KB or 64 KB.
 * Each method rejects null arrays, negative offsets and lengths, ranges past the input's end and
 * outputs without 32 free bytes. Only then does it call the shared native routine, which writes
 * the digest at outputOffset.
 */
package com.jalvelio.security.openssl;

public final class BLAKE2B32 extends BLAKE2B {

	public BLAKE2B32() {
		super(32);
	}

	public static void hash32kb(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) {
		if (input == null)
			throw new NullPointerException("input");
		if (output == null)
			throw new NullPointerException("output");
		if (inputOffset < 0)
			throw new IllegalArgumentException("inputOffset less than zero");
		if (inputLength < 0)
			throw new IllegalArgumentException("inputLength less than zero");
		if (inputLength > 32 * 1024)
			throw new IllegalArgumentException("inputLength more than 32 KB");
		// Subtracting avoids int overflow on inputOffset + inputLength. For a 100-byte input and
		// length 40, offsets up to 60 pass.
		if (inputOffset > input.length - inputLength)
			throw new IllegalArgumentException("inputOffset + inputLength greater than input.length");
		// This is checked separately from the room check below, so each failure has its own
		// message.
		if (outputOffset < 0)
			throw new IllegalArgumentException("outputOffset less than zero");
		// A 40-byte output leaves room for the 32-byte digest at offsets 0 to 8.
		if (output.length - outputOffset < 32)
			throw new IllegalArgumentException("output.length - outputOffset < 32");
		_hash32_32kb(input, inputOffset, inputLength, output, outputOffset);
	}

	/**
	 * Differs from hash32kb only in the 65536-byte input cap and the native routine it calls.
	 */
	public static void hash64kb(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) {
		if (input == null)
			throw new NullPointerException("input");
		if (output == null)
			throw new NullPointerException("output");
		if (inputOffset < 0)
			throw new IllegalArgumentException("inputOffset less than zero");
		if (inputLength < 0)
			throw new IllegalArgumentException("inputLength less than zero");
		if (inputLength > 64 * 1024)
			throw new IllegalArgumentException("inputLength more than 64 KB");
		if (inputOffset > input.length - inputLength)
			throw new IllegalArgumentException("inputOffset + inputLength greater than input.length");
		if (outputOffset < 0)
			throw new IllegalArgumentException("outputOffset less than zero");
		if (output.length - outputOffset < 32)
			throw new IllegalArgumentException("output.length - outputOffset < 32");
		_hash32_64kb(input, inputOffset, inputLength, output, outputOffset);
	}
}
