package com.jalvelio.disk.win32;

import java.nio.ByteBuffer;

/**
 * A callback interface, used to receive data read from an encrypted file during a raw export operation.
 * 
 *
 */
interface EncryptedFileRawExportCallback {
	
	/**
	 * Callback method name
	 */
	public static final String CALLBACK_METHOD_NAME = "callback";
	
	/**
	 * Callback method signature
	 */
	public static final String CALLBACK_METHOD_SIGNATURE = "(Ljava/nio/ByteBuffer;)I";
	
	/**
	 * Callback method
	 * @param	buffer				the data read from the encrypted file during the raw export operation
	 * @returns	ERROR_SUCCESS (0) to continue processing, otherwise failure.
	 */
	int callback(ByteBuffer buffer);

}
