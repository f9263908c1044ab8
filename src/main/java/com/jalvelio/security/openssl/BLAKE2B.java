/*
 * Adapts a native BLAKE2b state to the MessageDigest API with a digest length chosen by the
 * caller. The constructor allocates the native context, and every engine method then works on it;
 * finalize releases it when the object is collected. engineDigest fills a fresh array of
 * digestLength bytes. The static one-shot _hash natives are declared here so the fixed-length
 * subclasses can call them.
 */
package com.jalvelio.security.openssl;

import java.security.MessageDigest;

class BLAKE2B extends MessageDigest {
	static
	{
		Native.CheckLibrary();
	}

	private final int digestLength;
	/**
	 * The native handle is fixed for the object's lifetime and is released only in finalize.
	 */
	private final long _ctx;

	public BLAKE2B(int digestLength) {
		// This is the name getAlgorithm reports; a length of 16 gives BLAKE2B-16, which matches
		// the provider's registered name.
		super("BLAKE2B-" + digestLength);
		this.digestLength = digestLength;
		this._ctx = _init(digestLength);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		_release(this._ctx);
	}

	@Override
	protected int engineGetDigestLength() {
		return this.digestLength;
	}

	@Override
	protected void engineUpdate(byte input) {
		_update(this._ctx, input);
	}

	@Override
	protected void engineUpdate(byte[] input, int offset, int len) {
		_update(this._ctx, input, offset, len);
	}

	@Override
	protected byte[] engineDigest() {
		// The array size comes from the constructor argument, so the native call must write
		// exactly that many bytes.
		byte[] output = new byte[this.digestLength];
		_digest(this._ctx, output);
		return output;
	}

	@Override
	protected void engineReset() {
		_reset(this._ctx);
	}

	static native long _init(int digestLength);

	static native void _release(long ctx);

	static native void _reset(long ctx);

	static native void _digest(long ctx, byte[] output);

	static native void _update(long ctx, byte input);

	static native void _update(long ctx, byte[] input, int offset, int len);

	static native void _hash16_32kb(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset);

	static native void _hash16_64kb(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset);

	static native void _hash32_32kb(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset);

	static native void _hash32_64kb(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset);

}
