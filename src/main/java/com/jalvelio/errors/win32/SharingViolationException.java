package com.jalvelio.errors.win32;

/**
 * ERROR_SHARING_VIOLATION (32): the file is in use by another process.
 */
public class SharingViolationException extends Win32IOException {

	public SharingViolationException(final String message, final String fileName) {
		super(message, fileName);
	}
}
