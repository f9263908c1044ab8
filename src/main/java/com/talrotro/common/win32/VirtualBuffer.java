package com.talrotro.common.win32;

import com.google.common.base.Preconditions;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.BaseTSD;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;

/**
 * A page-aligned buffer from VirtualAlloc, for native APIs that need aligned memory. Its address
 * and size are read by the JNI layer; close releases the memory.
 */
public class VirtualBuffer implements AutoCloseable {
	private final long address;
	private final int size;
	private Pointer pointer;

	public VirtualBuffer(final int size) {
		Preconditions.checkArgument(size > 0, "size must be positive");
		final Kernel32 kernel = Kernel32.INSTANCE;
		this.pointer = kernel.VirtualAllocEx(kernel.GetCurrentProcess(), null, new BaseTSD.SIZE_T(size),
				WinNT.MEM_COMMIT | WinNT.MEM_RESERVE, WinNT.PAGE_READWRITE);
		if (this.pointer == null) {
			throw new IllegalStateException("VirtualAlloc of " + size + " bytes failed with error code " + kernel.GetLastError());
		}
		this.address = Pointer.nativeValue(this.pointer);
		this.size = size;
	}

	public long getAddress() {
		return address;
	}

	public int getSize() {
		return size;
	}

	/**
	 * Copies the data to the start of the buffer.
	 */
	public void set(final byte[] data) {
		Preconditions.checkState(pointer != null, "buffer closed");
		Preconditions.checkArgument(data.length <= size, "data larger than buffer");
		pointer.write(0, data, 0, data.length);
	}

	@Override
	public void close() {
		if (pointer == null) {
			return;
		}
		final Pointer p = pointer;
		pointer = null;
		final Kernel32 kernel = Kernel32.INSTANCE;
		kernel.VirtualFreeEx(kernel.GetCurrentProcess(), p, new BaseTSD.SIZE_T(0), WinNT.MEM_RELEASE);
	}
}
