/*
 * Drives a native AES-256-GCM context through EVP, with extra calls for additional data and the
 * tag. After init, additional data goes through updateAAD before the update calls, and the stream
 * ends with doFinal. getTag and setTag move the tag through EVP._ctrl on the same context. A
 * native -1 from any data call becomes CipherIntegrityException, and close frees the handle once.
 */
package com.jalvelio.security.openssl;

public class AES256_GCM implements AutoCloseable
{
	static
	{
		Native.CheckLibrary();
	}
	
	private long _ctx = 0;
	
	public void init(boolean encrypt, byte[] key, byte[] iv)
	{
		// There is no padding switch here, unlike the CBC wrapper; only the direction, key and IV
		// reach the native init.
		this._ctx = EVP._init(this._ctx, encrypt ? 1 : 0, EVP._aes_256_gcm(), key, iv);
	}
	
	/**
	 * Needs a prior init, because the call goes straight to the handle. tag.length is passed as
	 * the number of tag bytes.
	 */
	public void getTag(byte[] tag)
	{
		EVP._ctrl(this._ctx, 16, tag.length, tag);
	}
	
	public void setTag(byte[] tag)
	{
		EVP._ctrl(this._ctx, 17, tag.length, tag);
	}
	
	public int updateAAD(byte[] input, int inputOffset, int inputLength) throws CipherIntegrityException
	{
		if (this._ctx == 0)
			throw new IllegalStateException("cipher not yet initialized");
		// Differs from update only in passing no output array and offset 0.
		int result = EVP._update_pinned(this._ctx, input, inputOffset, inputLength, null, 0);
		if(result == -1)
			throw new CipherIntegrityException();
		return result;
	}
	
	public int update(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws CipherIntegrityException
	{
		if (this._ctx == 0)
			throw new IllegalStateException("cipher not yet initialized");
		int result = EVP._update_pinned(this._ctx, input, inputOffset, inputLength, output, outputOffset);
		if(result == -1)
			throw new CipherIntegrityException();
		return result;
	}

	public int doFinal(byte[] output, int outputOffset) throws CipherIntegrityException
	{
		if (this._ctx == 0)
			throw new IllegalStateException("cipher not yet initialized");
		int result = EVP._final_pinned(this._ctx, output, outputOffset);
		if(result == -1)
			throw new CipherIntegrityException();
		return result;
	}
	
	@Override
	public void close()
	{
		if (_ctx == 0)
			return;
		long ctx = this._ctx;
		// Clearing the field first makes repeated close calls do nothing.
		this._ctx = 0;
		EVP._free(ctx);
	}
}
