/*
 * Wraps a native writer-components object, held as a long handle, for the rest of the package.
 * Each method makes one static native call with that handle and returns the call's int status
 * unchanged. Results come back through a one-element array or a 16-byte buffer, then get copied
 * into the caller's atomic holder.
 */
package com.jalvelio.vss.win32;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

@SuppressWarnings("PMD.TooManyMethods")
class VssWriterComponentsExt {

    private final long handle;

    public VssWriterComponentsExt(final long handle){
        this.handle = handle;
    }

    long getHandle() {
        return handle;
    }

    /** Returns the handle of the <strong>IVssWMComponent</strong> at the given component index. */
    public int getComponent(int componentIndex, AtomicLong componentOut){
        long[] component = new long[1];
        int hr = GetComponent(this.handle, componentIndex, component);
        // The holder is set even when the call fails, so callers should check hr before using the
        // component handle.
        componentOut.set(component[0]);
        return hr;
    }

    /** Returns the total number of components. */
    public int getComponentCount(AtomicInteger componentCountOut){
        int[] count = new int[1];
        int hr = GetComponentCount(this.handle, count);
        componentCountOut.set(count[0]);
        return hr;
    }

    /** Returns the instance id and class id of the writer. */
    public int getWriterInfo(AtomicReference<UUID> instanceIdOut, AtomicReference<UUID> classIdOut){
        // Each id arrives as 16 raw bytes and is turned into a UUID by VssUtils.toUUID; both
        // holders are set whatever hr reports.
        byte[] instanceId = new byte[16];
        byte[] classId = new byte[16];
        int hr = GetWriterInfo(this.handle, instanceId, classId);
        instanceIdOut.set(VssUtils.toUUID(instanceId));
        classIdOut.set(VssUtils.toUUID(classId));
        return hr;
    }

    /** Releases the native writer components object. */
    public int release(){
        // The stored handle stays as it is after this call.
        return Release(this.handle);
    }

    private static native int GetComponent(final long handle, final int componentIndex, final long[] buf);

    private static native int GetComponentCount(final long handle, final int[] buf);

    private static native int GetWriterInfo(final long handle, final byte[] instanceId, final byte[] classId);

    private static native int Release(final long handle);

}
