package com.jalvelio.errors.win32;

/**
 * ERROR_DISK_FULL (112): there is not enough space on the disk.
 */
public class DiskFullException extends Win32IOException {

	public DiskFullException(final String message, final String fileName) {
		super(message, fileName);
	}
}
