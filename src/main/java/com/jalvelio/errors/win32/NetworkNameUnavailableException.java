package com.jalvelio.errors.win32;

/**
 * ERROR_NETNAME_DELETED (64): the network name is no longer available.
 */
public class NetworkNameUnavailableException extends Win32IOException {

	public NetworkNameUnavailableException(final String message, final String fileName) {
		super(message, fileName);
	}
}
