package com.jalvelio.errors.win32;

/**
 * ERROR_BAD_NET_NAME (67): the network name cannot be found.
 */
public class NetworkNameNotFoundException extends Win32IOException {

	public NetworkNameNotFoundException(final String message, final String fileName) {
		super(message, fileName);
	}
}
