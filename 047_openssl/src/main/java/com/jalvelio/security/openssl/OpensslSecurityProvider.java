/*
 * Registers a security provider named "Jalvelio" that maps the CRC32, MD5 and SHA-256 message
 * digest names to classes in this package, after calling Native.libraryRequired() during class
 * initialization.
 */
package com.jalvelio.security.openssl;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

/**
 * Security provider for CRC32, MD5 and SHA-256 message digests.
 */
public final class OpensslSecurityProvider extends Provider {
	private static final long serialVersionUID = 2881689509385958956L;

	static {
		// Runs once, when the class initializes, so it finishes before any constructor registers
		// algorithms.
		Native.libraryRequired();
	}

	/**
	 * Creates an instance.
	 */
	public OpensslSecurityProvider() {
		super("Jalvelio", 1.0, "Jalvelio Security Provider v1.2 (CRC32, MD5, SHA-256)");

		// The put calls run with privileges so registration can succeed under a security manager.
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				put("MessageDigest.CRC32", CRC32.class.getName());
				// Each ImplementedIn attribute lets callers filter providers by the standard
				// Software value.
				put("MessageDigest.CRC32 ImplementedIn", "Software");
				put("MessageDigest.MD5", MD5.class.getName());
				put("MessageDigest.MD5 ImplementedIn", "Software");
				put("MessageDigest.SHA-256", SHA256.class.getName());
				put("MessageDigest.SHA-256 ImplementedIn", "Software");

				return null;
			}
		});
	}
}
