/*
 * Runs SHA-256 through a native context built from a shared method handle, _md, which is obtained
 * once in the second static block. Each instance allocates its own context and passes _md again on
 * digest and reset. finalize releases the context.
 */
package com.jalvelio.security.openssl;

import java.security.MessageDigest;

public final class SHA256 extends MessageDigest {

	static {
		Native.CheckLibrary();
	}

	/**
	 * Static blocks run in source order, so _md is assigned exactly once, and only after
	 * CheckLibrary has passed.
	 */
	private static final long _md;
	private final long _ctx;

	public SHA256() {
		super("SHA-256");
		// The shared handle picks the algorithm, and the context belongs to this instance alone.
		this._ctx = _init(_md);

	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		_release(this._ctx);
	}

	@Override
	protected int engineGetDigestLength() {
		return 32;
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
		byte[] output = new byte[32];
		// The handle is passed again so the native side can finish the digest and set the context
		// up for the next message.
		_digest(this._ctx, _md, output);
		return output;
	}

	@Override
	protected void engineReset() {
		_reset(this._ctx, _md);
	}

	private static native long _EVP_sha256();

	private native long _init(long md);

	private native void _release(long ctx);

	private native void _reset(long ctx, long md);

	private native void _digest(long ctx, long md, byte[] output);

	private native void _update(long ctx, byte input);

	private native void _update(long ctx, byte[] input, int offset, int len);

	static {
		_md = _EVP_sha256();
	}

}
