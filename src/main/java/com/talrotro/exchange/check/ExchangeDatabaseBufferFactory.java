package com.talrotro.exchange.check;

import com.talrotro.common.win32.VirtualBuffer;

/**
 * Allocates the page buffers the checker hands to the native API.
 */
class ExchangeDatabaseBufferFactory {

	VirtualBuffer allocate(int size) {
		return new VirtualBuffer(size);
	}
}
