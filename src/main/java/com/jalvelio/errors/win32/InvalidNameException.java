package com.jalvelio.errors.win32;

/**
 * ERROR_INVALID_NAME (123): the file name, directory name or volume label syntax is incorrect.
 */
public class InvalidNameException extends Win32IOException {

	public InvalidNameException(final String message, final String fileName) {
		super(message, fileName);
	}
}
