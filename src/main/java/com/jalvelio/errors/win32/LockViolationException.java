package com.jalvelio.errors.win32;

/**
 * ERROR_LOCK_VIOLATION (33): another process has locked a portion of the file.
 */
public class LockViolationException extends Win32IOException {

	public LockViolationException(final String message, final String fileName) {
		super(message, fileName);
	}
}
