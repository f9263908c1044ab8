package com.jalvelio.errors.win32;

/**
 * An exported function could not be found in a loaded Win32 library.
 */
public class GetProcessAddressException extends RuntimeException {

	public GetProcessAddressException(final String message) {
		super(message);
	}
}
