package com.jalvelio.security.openssl;

/**
 * The OpenSSL EVP cipher calls of the native library. Contexts and ciphers are native handles;
 * the update and final calls return the bytes written, or -1 when OpenSSL reports a failure.
 */
final class EVP {
	static
	{
		Native.CheckLibrary();
	}

	private EVP() {
	}

	/** EVP_aes_256_cbc(). */
	static native long _aes_256_cbc();

	/** EVP_aes_256_gcm(). */
	static native long _aes_256_gcm();

	/**
	 * EVP_CipherInit_ex on the given context, or on a new one when ctx is 0.
	 *
	 * @return the context
	 */
	static native long _init(long ctx, int encrypt, long cipher, byte[] key, byte[] iv);

	/** EVP_CIPHER_CTX_set_padding. */
	static native int _set_padding(long ctx, int padding);

	/** EVP_CIPHER_CTX_ctrl, e.g. 16 (get GCM tag) and 17 (set GCM tag). */
	static native int _ctrl(long ctx, int type, int arg, byte[] ptr);

	/** EVP_CipherUpdate; a null output passes additional authenticated data. */
	static native int _update(long ctx, byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset);

	/** As _update, with the Java arrays pinned rather than copied. */
	static native int _update_pinned(long ctx, byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset);

	/** EVP_CipherFinal_ex. */
	static native int _final(long ctx, byte[] output, int outputOffset);

	/** As _final, with the output array pinned rather than copied. */
	static native int _final_pinned(long ctx, byte[] output, int outputOffset);

	/** EVP_CIPHER_CTX_free. */
	static native void _free(long ctx);
}
