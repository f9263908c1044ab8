package com.jalvelio.errors.win32;

/**
 * ERROR_PRIVILEGE_NOT_HELD (1314): a required privilege is not held by the client.
 */
public class RequiredPrivilegeNotHeldException extends Win32IOException {

	public RequiredPrivilegeNotHeldException(final String message, final String fileName) {
		super(message, fileName);
	}
}
