/*
 * Wraps one component handle from a writer's metadata and answers most getters from a single
 * GetComponentInfo call made lazily by readInfo; after that the type, counts, strings and flags
 * are read from Java fields. The file, database file, log file and dependency getters call the
 * native side on each use and return new wrappers with their own handles to close. close releases
 * this component's handle once.
 */
package com.jalvelio.vss.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.vss.VssComponentType;
import com.google.common.base.Strings;

import java.util.Optional;

/**
 * Wraps a native IVssWMComponent handle. The VSS_COMPONENTINFO is read once, on first use, and
 * copied into Java values; close releases the handle.
 */
class Win32VssWriterMetadataComponent implements AutoCloseable {
    private final StringResource strRes;
    private final Win32Services win32;
    /**
     * Zero after close; close checks it so that Release runs at most once.
     */
    private long handle;

    /**
     * type, file count, database file count, database log file count and dependency count.
     */
    private int[] values;
    private String logicalPath;
    private String name;
    private String caption;
    /**
     * selectable for backup, selectable for restore.
     */
    private boolean[] flags;

    Win32VssWriterMetadataComponent(StringResource strRes, Win32Services win32, long handle) {
        this.strRes = strRes;
        this.win32 = win32;
        this.handle = handle;
    }

    /**
     * values doubles as the marker that the info was read. It is assigned last, after the strings
     * are copied and flags is set, so if check or a string conversion throws, values stays null
     * and the next getter repeats the whole native call.
     */
    private void readInfo() {
        if (values != null) {
            return;
        }
        int[] infoValues = new int[5];
        long[] bstrs = new long[3];
        boolean[] infoFlags = new boolean[2];
        // The native call fills three parallel out arrays: five ints in the order described on
        // values, three BSTR pointers for logical path, name and caption, and two booleans in the
        // order described on flags.
        int hr = GetComponentInfo(handle, infoValues, bstrs, infoFlags);
        // The strings come back as BSTRs and are released whatever the HRESULT.
        try {
            VssFunctions.check(strRes, "ivsswmcomponent.getcomponentinfo", hr);
            logicalPath = win32.bstrToString(bstrs[0]);
            name = win32.bstrToString(bstrs[1]);
            caption = win32.bstrToString(bstrs[2]);
        } finally {
            for (long bstr : bstrs) {
                win32.releaseBstr(bstr);
            }
        }
        flags = infoFlags;
        values = infoValues;
    }

    public VssComponentType getType() {
        readInfo();
        return VssComponentType.fromCode(values[0]);
    }

    public String getName() {
        readInfo();
        return name;
    }

    public Optional<String> getLogicalPath() {
        readInfo();
        // Unlike getName, which returns the copied string as it is, logical path and caption turn
        // "" or null into Optional.empty().
        return Optional.ofNullable(Strings.emptyToNull(logicalPath));
    }

    public Optional<String> getCaption() {
        readInfo();
        return Optional.ofNullable(Strings.emptyToNull(caption));
    }

    public boolean isSelectableForBackup() {
        readInfo();
        return flags[0];
    }

    public boolean isSelectableForRestore() {
        readInfo();
        return flags[1];
    }

    public int getFileCount() {
        readInfo();
        return values[1];
    }

    public int getDatabaseFileCount() {
        readInfo();
        return values[2];
    }

    public int getDatabaseLogFileCount() {
        readInfo();
        return values[3];
    }

    public int getDependencyCount() {
        readInfo();
        return values[4];
    }

    /**
     * Each call is a new native call and returns a wrapper that owns out[0], which the caller
     * closes on its own.
     */
    public Win32VssWriterMetadataFileDescriptor getFile(int index) {
        long[] out = new long[1];
        VssFunctions.check(strRes, "ivsswmcomponent.getfile", GetFile(handle, index, out));
        return new Win32VssWriterMetadataFileDescriptor(strRes, win32, out[0]);
    }

    public Win32VssWriterMetadataFileDescriptor getDatabaseFile(int index) {
        long[] out = new long[1];
        VssFunctions.check(strRes, "ivsswmcomponent.getdatabasefile", GetDatabaseFile(handle, index, out));
        return new Win32VssWriterMetadataFileDescriptor(strRes, win32, out[0]);
    }

    public Win32VssWriterMetadataFileDescriptor getDatabaseLogFile(int index) {
        long[] out = new long[1];
        VssFunctions.check(strRes, "ivsswmcomponent.getdatabaselogfile", GetDatabaseLogFile(handle, index, out));
        return new Win32VssWriterMetadataFileDescriptor(strRes, win32, out[0]);
    }

    public Win32VssWriterMetadataDependency getDependency(int index) {
        long[] out = new long[1];
        VssFunctions.check(strRes, "ivsswmcomponent.getdependency", GetDependency(handle, index, out));
        return new Win32VssWriterMetadataDependency(strRes, win32, out[0]);
    }

    @Override
    public void close() {
        if (handle != 0) {
            try {
                Release(handle);
            } finally {
                // Set in finally so the handle is forgotten even if Release throws, which keeps a
                // second close from releasing it again.
                handle = 0;
            }
        }
    }

    private static native int GetComponentInfo(long handle, int[] values, long[] bstrs, boolean[] flags);
    private static native int GetFile(long handle, int index, long[] fileDesc);
    private static native int GetDatabaseFile(long handle, int index, long[] fileDesc);
    private static native int GetDatabaseLogFile(long handle, int index, long[] fileDesc);
    private static native int GetDependency(long handle, int index, long[] dependency);
    private static native int Release(long handle);
}
