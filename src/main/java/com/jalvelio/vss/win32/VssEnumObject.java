package com.jalvelio.vss.win32;

import com.jalvelio.vss.VssException;
import com.sun.jna.platform.win32.W32Errors;

import java.util.NoSuchElementException;

/**
 * Wraps a native IVssEnumObject handle. Each element is a native VSS_OBJECT_PROP, handed out as
 * its address; the properties object built on it frees it.
 */
class VssEnumObject implements AutoCloseable {

    private long handle;

    /**
     * The element fetched ahead by hasNext, 0 while none is waiting.
     */
    private long fetched;

    VssEnumObject(long handle) {
        this.handle = handle;
    }

    public boolean hasNext() {
        if (fetched == 0 && handle != 0) {
            long[] prop = new long[1];
            int[] count = new int[1];
            // S_FALSE with a count of 0 marks the end of the enumeration.
            int hr = Next(handle, prop, count);
            if (W32Errors.FAILED(hr)) {
                throw new VssException("IVssEnumObject::Next failed with 0x" + Integer.toHexString(hr).toUpperCase());
            }
            fetched = count[0] > 0 ? prop[0] : 0;
        }
        return fetched != 0;
    }

    public long next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        long result = fetched;
        fetched = 0;
        return result;
    }

    @Override
    public void close() {
        try {
            if (fetched != 0) {
                VssFreeObjectProp(fetched);
            }
        } finally {
            fetched = 0;
            if (handle != 0) {
                try {
                    Release(handle);
                } finally {
                    handle = 0;
                }
            }
        }
    }

    private static native int Next(long enumHandle, long[] objectProp, int[] fetched);
    private static native void VssFreeObjectProp(long objectProp);
    private static native int Release(long enumHandle);
}
