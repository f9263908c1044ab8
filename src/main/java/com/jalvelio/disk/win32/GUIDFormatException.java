package com.jalvelio.disk.win32;

/**
 * A string is not a valid GUID representation.
 */
public class GUIDFormatException extends Exception {

	public GUIDFormatException(final String message) {
		super(message);
	}

	public GUIDFormatException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
