/*
 * Exposes a native MD5 context as a MessageDigest. The constructor allocates the context, the
 * update, digest and reset methods pass its handle to native calls, and finalize releases it when
 * the object is collected. Each engineDigest allocates a fresh 16-byte result.
 */
package com.jalvelio.security.openssl;

import java.security.MessageDigest;

public final class MD5 extends MessageDigest {

	static
	{
		Native.CheckLibrary();
	}

	/**
	 * The native handle stays the same for the object's lifetime.
	 */
	private final long _ctx;

	public MD5() {
		super("MD5");
		this._ctx = _init();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		_release(this._ctx);
	}

	@Override
	protected int engineGetDigestLength() {
		// This matches the 16-byte array that engineDigest allocates.
		return 16;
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
		byte[] output = new byte[16];
		_digest(this._ctx, output);
		return output;
	}

	@Override
	protected void engineReset() {
		_reset(this._ctx);
	}

	private native long _init();

	private native void _release(long ctx);

	private native void _reset(long ctx);

	private native void _digest(long ctx, byte[] output);

	private native void _update(long ctx, byte input);

	private native void _update(long ctx, byte[] input, int offset, int len);

}
