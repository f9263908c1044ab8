package com.jalvelio.errors.win32;

/**
 * A Win32 library could not be loaded.
 */
public class LibraryNotLoadedException extends RuntimeException {

	public LibraryNotLoadedException(final String message) {
		super(message);
	}
}
