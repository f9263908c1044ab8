package com.jalvelio.errors.win32;

/**
 * ERROR_DEV_NOT_EXIST (55): the network resource or device is no longer available.
 */
public class DeviceDoesNotExistException extends Win32IOException {

	public DeviceDoesNotExistException(final String message, final String fileName) {
		super(message, fileName);
	}
}
