/*
 * Wraps a native AES-256-CBC cipher context. init must run first: it passes the current _ctx to
 * EVP._init, so a later init can reuse the handle, and then sets padding. update and doFinal throw
 * IllegalStateException while _ctx is 0, and they turn a native result of -1 into
 * CipherIntegrityException.
 */
package com.jalvelio.security.openssl;

public class AES256_CBC implements AutoCloseable {
	static
	{
		Native.CheckLibrary();
	}

	private long _ctx = 0;

	public void init(boolean encrypt, boolean padding, byte[] key, byte[] iv) {
		// On the first call _ctx is 0, and the native call returns the handle that every later
		// call uses.
		this._ctx = EVP._init(this._ctx, encrypt ? 1 : 0, EVP._aes_256_cbc(), key, iv);
		EVP._set_padding(_ctx, padding ? 1 : 0);
	}

	/**
	 * Rounds up to a multiple of 16 and adds a whole 16 when the length is already aligned, so 32
	 * gives 48 and 33 gives 48.
	 */
	public int getOutputSize(int inputLen) {
		int remainder = inputLen % 16;
		if (remainder == 0)
			return inputLen + 16;
		else
			return inputLen + (16 - remainder);
	}

	public int update(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws CipherIntegrityException {
		if (this._ctx == 0)
			throw new IllegalStateException("cipher not yet initialized");
		int result = EVP._update(this._ctx, input, inputOffset, inputLength, output, outputOffset);
		if (result == -1)
			throw new CipherIntegrityException();
		return result;
	}

	public int doFinal(byte[] output, int outputOffset) throws CipherIntegrityException {
		if (this._ctx == 0)
			throw new IllegalStateException("cipher not yet initialized");
		int result = EVP._final(this._ctx, output, outputOffset);
		if (result == -1)
			throw new CipherIntegrityException();
		return result;
	}

	@Override
	public void close() {
		if (_ctx == 0)
			return;
		// The field is zeroed before the free, so a second close returns early instead of freeing
		// the same handle twice.
		long ctx = this._ctx;
		this._ctx = 0;
		EVP._free(ctx);
	}
}
