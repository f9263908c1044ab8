/*
 * Reads one file descriptor (path, file spec, recursion flag, alternate location and backup type
 * mask) from a native handle, as returned for component files, database and log files, excluded
 * files and alternate location mappings. Each getter makes its own native call with a one-element
 * array as the out slot and checks the HRESULT before using the value; close releases the handle
 * once.
 */
package com.jalvelio.vss.win32;

import com.jalvelio.common.StringResource;
import com.google.common.base.Strings;

import java.util.Optional;

/**
 * Wraps a native IVssWMFiledesc handle; close releases it.
 */
class Win32VssWriterMetadataFileDescriptor implements AutoCloseable {
    private final StringResource strRes;
    private final Win32Services win32;
    private long handle;

    Win32VssWriterMetadataFileDescriptor(StringResource strRes, Win32Services win32, long handle) {
        this.strRes = strRes;
        this.win32 = win32;
        this.handle = handle;
    }

    /**
     * Only the alternate location is optional: "" or null becomes empty, whereas getFileSpec and
     * getPath return the string from VssFunctions.toString unchanged.
     */
    public Optional<String> getAlternateLocation() {
        long[] bstr = new long[1];
        return Optional.ofNullable(Strings.emptyToNull(VssFunctions.toString(strRes, win32, "ivsswmfiledesc.getalternatelocation", GetAlternateLocation(handle, bstr), bstr[0])));
    }

    public int getBackupTypeMask() {
        int[] mask = new int[1];
        VssFunctions.check(strRes, "ivsswmfiledesc.getbackuptypemask", GetBackupTypeMask(handle, mask));
        // The mask is returned raw; its bits are not interpreted here.
        return mask[0];
    }

    public String getFileSpec() {
        long[] bstr = new long[1];
        return VssFunctions.toString(strRes, win32, "ivsswmfiledesc.getfilespec", GetFilespec(handle, bstr), bstr[0]);
    }

    public String getPath() {
        long[] bstr = new long[1];
        return VssFunctions.toString(strRes, win32, "ivsswmfiledesc.getpath", GetPath(handle, bstr), bstr[0]);
    }

    public boolean isRecursive() {
        boolean[] recursive = new boolean[1];
        VssFunctions.check(strRes, "ivsswmfiledesc.getrecursive", GetRecursive(handle, recursive));
        return recursive[0];
    }

    @Override
    public void close() {
        if (handle != 0) {
            try {
                Release(handle);
            } finally {
                // Cleared in finally so that a throwing Release still marks the handle as gone.
                handle = 0;
            }
        }
    }

    private static native int GetAlternateLocation(long handle, long[] bstr);
    private static native int GetBackupTypeMask(long handle, int[] mask);
    private static native int GetFilespec(long handle, long[] bstr);
    private static native int GetPath(long handle, long[] bstr);
    private static native int GetRecursive(long handle, boolean[] recursive);
    private static native int Release(long handle);
}
