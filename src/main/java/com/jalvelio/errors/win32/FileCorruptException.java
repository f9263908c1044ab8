package com.jalvelio.errors.win32;

/**
 * ERROR_FILE_CORRUPT (1392): the file or directory is corrupted and unreadable.
 */
public class FileCorruptException extends Win32IOException {

	public FileCorruptException(final String message, final String fileName) {
		super(message, fileName);
	}
}
