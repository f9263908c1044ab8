/*
 * Calls the native IVssExamineWriterMetadata methods on one handle that is fixed at construction.
 * Each method allocates small arrays for the native outputs, makes the native call and copies the
 * results into the caller's holder. It returns the HRESULT for the caller to check. Strings come
 * back as BSTR addresses; each is converted through Win32Services and then released here, whether
 * or not the call succeeded. release passes the handle to native Release, but the field keeps its
 * value, so nothing in this class stops later calls on it.
 */
package com.jalvelio.vss.win32;

import com.jalvelio.vss.VssRestoreMethodType;
import com.jalvelio.vss.VssWriterMetadataRestoreMethod;
import com.jalvelio.vss.VssWriterRestoreInvolvementType;
import com.sun.jna.platform.win32.W32Errors;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Thin wrapper over a native IVssExamineWriterMetadata handle. Methods return the raw HRESULT and
 * put their results into the caller's holders; the sub-object handles are not wrapped here.
 */
class VssExamineWriterMetadata {

    private final Win32Services win32;
    private final long handle;

    VssExamineWriterMetadata(Win32Services win32, long handle) {
        this.win32 = win32;
        this.handle = handle;
    }

    public int getIdentity(AtomicReference<VssWriterIdentity> identityOut) {
        // Each GUID comes back as 16 raw bytes, which VssUtils turns into a UUID.
        byte[] instanceId = new byte[16];
        byte[] classId = new byte[16];
        long[] name = new long[1];
        int[] usage = new int[1];
        int[] source = new int[1];
        int hr = GetIdentity(this.handle, instanceId, classId, name, usage, source);
        if (W32Errors.SUCCEEDED(hr)) {
            // The holder is set only on success. fromCode throws IllegalStateException for a usage
            // or source code that its enum lacks.
            identityOut.set(new VssWriterIdentity(VssUtils.toUUID(instanceId), VssUtils.toUUID(classId),
                    this.win32.bstrToString(name[0]), VssUsageType.fromCode(usage[0]), VssSourceType.fromCode(source[0])));
        }
        // The name is released on every path. releaseBstr ignores 0, so a name output the call
        // never set does no harm.
        this.win32.releaseBstr(name[0]);
        return hr;
    }

    /**
     * The counts of included files, excluded files and components, in that order.
     */
    public int getFileCounts(AtomicInteger includeFilesOut, AtomicInteger excludeFilesOut, AtomicInteger componentsOut) {
        // The holders are set even when the call fails, so the counts are meaningful only after
        // the HRESULT has been checked.
        int[] counts = new int[3];
        int hr = GetFileCounts(this.handle, counts);
        includeFilesOut.set(counts[0]);
        excludeFilesOut.set(counts[1]);
        componentsOut.set(counts[2]);
        return hr;
    }

    /** Returns the handle of the IVssWMComponent at the index. */
    public int getComponent(int index, AtomicLong componentOut) {
        // The component handle is passed on raw, even on failure, and this class never releases
        // it.
        long[] out = new long[1];
        int hr = GetComponent(this.handle, index, out);
        componentOut.set(out[0]);
        return hr;
    }

    /** Returns the handle of the IVssWMFiledesc of the excluded file at the index. */
    public int getExcludeFile(int index, AtomicLong fileDescOut) {
        long[] out = new long[1];
        int hr = GetExcludeFile(this.handle, index, out);
        fileDescOut.set(out[0]);
        return hr;
    }

    /** Returns the handle of the IVssWMFiledesc of the alternate location mapping at the index. */
    public int getAlternateLocationMapping(int index, AtomicLong fileDescOut) {
        long[] out = new long[1];
        int hr = GetAlternateLocationMapping(this.handle, index, out);
        fileDescOut.set(out[0]);
        return hr;
    }

    /**
     * S_FALSE (1) means the writer declares no restore method; the holder is then left unset.
     */
    public int getRestoreMethod(AtomicReference<VssWriterMetadataRestoreMethod> methodOut) {
        // values carries the method type, the restore involvement and a last integer that is
        // passed through unchanged. bstrs carries the two strings in constructor order.
        int[] values = new int[3];
        long[] bstrs = new long[2];
        boolean[] rebootRequired = new boolean[1];
        int hr = GetRestoreMethod(this.handle, values, bstrs, rebootRequired);
        // Only S_OK builds a result. S_FALSE and failures leave the holder untouched, yet both
        // BSTRs are still released below.
        if (hr == W32Errors.S_OK.intValue()) {
            methodOut.set(new VssWriterMetadataRestoreMethod(VssRestoreMethodType.fromCode(values[0]),
                    this.win32.bstrToString(bstrs[0]), this.win32.bstrToString(bstrs[1]),
                    VssWriterRestoreInvolvementType.fromCode(values[1]), rebootRequired[0], values[2]));
        }
        this.win32.releaseBstr(bstrs[0]);
        this.win32.releaseBstr(bstrs[1]);
        return hr;
    }

    public int getBackupSchema(AtomicInteger schemaOut) {
        int[] schema = new int[1];
        int hr = GetBackupSchema(this.handle, schema);
        schemaOut.set(schema[0]);
        return hr;
    }

    public int saveAsXML(AtomicReference<String> xmlOut) {
        long[] xml = new long[1];
        int hr = SaveAsXML(this.handle, xml);
        // On failure the holder keeps whatever it held before.
        if (W32Errors.SUCCEEDED(hr)) {
            xmlOut.set(this.win32.bstrToString(xml[0]));
        }
        this.win32.releaseBstr(xml[0]);
        return hr;
    }

    public int release() {
        return Release(this.handle);
    }

    private static native int GetIdentity(long handle, byte[] instanceId, byte[] classId, long[] writerName, int[] usage, int[] source);
    private static native int GetFileCounts(long handle, int[] counts);
    private static native int GetComponent(long handle, int index, long[] component);
    private static native int GetExcludeFile(long handle, int index, long[] fileDesc);
    private static native int GetAlternateLocationMapping(long handle, int index, long[] fileDesc);
    private static native int GetRestoreMethod(long handle, int[] values, long[] bstrs, boolean[] rebootRequired);
    private static native int GetBackupSchema(long handle, int[] schema);
    private static native int SaveAsXML(long handle, long[] xml);
    private static native int Release(long handle);
}
