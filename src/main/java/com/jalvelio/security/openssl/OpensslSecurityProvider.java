/*
 * Registers the package's MessageDigest classes under the names given in the description, so
 * MessageDigest.getInstance can return them from this provider. Each algorithm gets a class-name
 * entry and an ImplementedIn attribute. The static block makes the provider class fail to
 * initialize when the native library did not load.
 */
package com.jalvelio.security.openssl;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

public final class OpensslSecurityProvider extends Provider {
	private static final long serialVersionUID = 2881689509385958956L;

	static {
		Native.CheckLibrary();
	}

	public OpensslSecurityProvider() {
		// The first argument, Jalvelio, is the name callers pass to getInstance or
		// Security.getProvider to select this provider.
		super("Jalvelio", 1.0, "Jalvelio Security Provider v1.2 (CRC32, MD5, SHA-256, BLAKE2S-16, BLAKE2S-32, BLAKE2B-16, BLAKE2B-32)");

		// The puts run inside doPrivileged, so security-manager checks on changing provider
		// properties are made against this code's permissions.
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				// The key must match the algorithm string callers request exactly, for example
				// "CRC32".
				put("MessageDigest.CRC32", CRC32.class.getName());
				put("MessageDigest.CRC32 ImplementedIn", "Software");
				put("MessageDigest.MD5", MD5.class.getName());
				put("MessageDigest.MD5 ImplementedIn", "Software");
				put("MessageDigest.SHA-256", SHA256.class.getName());
				put("MessageDigest.SHA-256 ImplementedIn", "Software");
				put("MessageDigest.BLAKE2S-16", BLAKE2S16.class.getName());
				put("MessageDigest.BLAKE2S-16 ImplementedIn", "Software");
				put("MessageDigest.BLAKE2S-32", BLAKE2S32.class.getName());
				put("MessageDigest.BLAKE2S-32 ImplementedIn", "Software");
				put("MessageDigest.BLAKE2B-16", BLAKE2B16.class.getName());
				put("MessageDigest.BLAKE2B-16 ImplementedIn", "Software");
				put("MessageDigest.BLAKE2B-32", BLAKE2B32.class.getName());
				put("MessageDigest.BLAKE2B-32 ImplementedIn", "Software");
				return null;
			}
		});
	}
}
