package com.jalvelio.errors.win32;

import java.io.IOException;

/**
 * A Win32 call on a file failed; the message explains the Win32 error code.
 */
public class Win32IOException extends IOException {
	private final String fileName;

	public Win32IOException(final String message, final String fileName) {
		super(message + " (" + fileName + ")");
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}
}
