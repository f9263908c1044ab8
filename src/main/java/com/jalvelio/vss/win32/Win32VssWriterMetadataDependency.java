/*
 * Reads the component name, logical path and writer id of one dependency from a native handle.
 * Strings go through VssFunctions.toString with the HRESULT and the BSTR that the native call
 * wrote into the one-element out array, and empty results become empty Optionals.
 */
package com.jalvelio.vss.win32;

import com.jalvelio.common.StringResource;
import com.google.common.base.Strings;

import java.util.Optional;
import java.util.UUID;

/**
 * Wraps a native IVssWMDependency handle; close releases it.
 */
class Win32VssWriterMetadataDependency implements AutoCloseable {
    private final StringResource strRes;
    private final Win32Services win32;
    private long handle;

    Win32VssWriterMetadataDependency(StringResource strRes, Win32Services win32, long handle) {
        this.strRes = strRes;
        this.win32 = win32;
        this.handle = handle;
    }

    public Optional<String> getComponentName() {
        long[] bstr = new long[1];
        return Optional.ofNullable(Strings.emptyToNull(VssFunctions.toString(strRes, win32, "ivsswmdependency.getcomponentname", GetComponentName(handle, bstr), bstr[0])));
    }

    public Optional<String> getLogicalPath() {
        long[] bstr = new long[1];
        return Optional.ofNullable(Strings.emptyToNull(VssFunctions.toString(strRes, win32, "ivsswmdependency.getlogicalpath", GetLogicalPath(handle, bstr), bstr[0])));
    }

    public Optional<UUID> getWriterId() {
        // The native call writes the GUID's 16 bytes into id, which VssUtils.toUUID turns into a
        // UUID before the comparison below.
        byte[] id = new byte[16];
        VssFunctions.check(strRes, "ivsswmdependency.getwriterid", GetWriterId(handle, id));
        UUID writerId = VssUtils.toUUID(id);
        // GUID_NULL stands for no writer.
        return writerId.equals(new UUID(0, 0)) ? Optional.empty() : Optional.of(writerId);
    }

    @Override
    public void close() {
        if (handle != 0) {
            try {
                Release(handle);
            } finally {
                // Cleared in finally so that a second close, or one after a throwing Release, does
                // nothing.
                handle = 0;
            }
        }
    }

    private static native int GetComponentName(long handle, long[] bstr);
    private static native int GetLogicalPath(long handle, long[] bstr);
    private static native int GetWriterId(long handle, byte[] writerId);
    private static native int Release(long handle);
}
