package com.jalvelio.security.openssl;

import java.security.GeneralSecurityException;

/**
 * OpenSSL rejected the cipher data: bad padding on decryption or a GCM tag that does not match.
 */
public class CipherIntegrityException extends GeneralSecurityException {

	public CipherIntegrityException() {
		super("cipher integrity check failed");
	}
}
