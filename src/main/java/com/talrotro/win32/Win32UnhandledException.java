package com.talrotro.win32;

/**
 * A Win32 call failed with an error code the caller does not handle.
 */
public class Win32UnhandledException extends RuntimeException {
	private final int error;

	public Win32UnhandledException(final String function, final int error) {
		super(function + " failed with error code " + error);
		this.error = error;
	}

	public int getError() {
		return error;
	}
}
