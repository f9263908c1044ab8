package com.jalvelio.vss.win32;

import java.util.UUID;

/**
 * Wraps a native snapshot-properties handle. Every getter passes the stored handle to native code,
 * so getters must run before close(). After close() they would pass a handle of 0.
 */
@SuppressWarnings("PMD.TooManyMethods")
class VssSnapshotProperties implements AutoCloseable {

    /**
     * A nonzero value means the native properties are still held. The value 0 means they were
     * freed, and close() relies on that.
     */
    private long handle;

    public VssSnapshotProperties(final long handle){
        this.handle = handle;
    }

    /** The snapshot id. */
    public UUID getSnapshotId() {
        // 16 bytes is the width of a 128-bit UUID. Native code fills the array and VssUtils turns
        // it into a UUID.
        byte[] bytes = new byte[16];
        GetSnapshotId(this.handle, bytes);
        return VssUtils.toUUID(bytes);
    }

    /** The snapshot set id. */
    public UUID getSnapshotSetId() {
        byte[] bytes = new byte[16];
        GetSnapshotSetId(this.handle, bytes);
        return VssUtils.toUUID(bytes);
    }

    /** Total number of snapshots in the snapshot set. */
    public int getSnapshotsCount() {
        return GetSnapshotsCount(this.handle);
    }

    /**  The persistent snapshot device object; for example, "\\Device\HarddiskVolumeShadowCopy3"; this also indicates that the snapshot has completed the commit operation.*/
    public String getSnapshotDeviceObject() {
        // The length is asked for first so the char array fits exactly. A length of 0 returns ""
        // without the second native call, and the String is built from all length chars.
        int length = GetSnapshotDeviceObjectLength(this.handle);
        if (length == 0) {
            return "";
        }
        char[] chars = new char[length];
        GetSnapshotDeviceObject(this.handle, chars);
        return new String(chars);
    }

    /** The name of the original volume as it was at the point-in-time. */
    public String getOriginalVolumeName() {
        int length = GetOriginalVolumeNameLength(this.handle);
        if (length == 0) {
            return "";
        }
        char[] chars = new char[length];
        GetOriginalVolumeName(this.handle, chars);
        return new String(chars);
    }

    /** The NetBIOS name of the machine that originates the snapshot. */
    public String getOriginatingMachine() {
        int length = GetOriginatingMachineLength(this.handle);
        if (length == 0) {
            return "";
        }
        char[] chars = new char[length];
        GetOriginatingMachine(this.handle, chars);
        return new String(chars);
    }

    /** The NetBIOS name of the service machine. */
    public String getServiceMachine() {
        int length = GetServiceMachineLength(this.handle);
        if (length == 0) {
            return "";
        }
        char[] chars = new char[length];
        GetServiceMachine(this.handle, chars);
        return new String(chars);
    }

    /** The name where the snapshot is exposed. */
    public String getExposedName() {
        int length = GetExposedNameLength(this.handle);
        if (length == 0) {
            return "";
        }
        char[] chars = new char[length];
        GetExposedName(this.handle, chars);
        return new String(chars);
    }

    /** The path where the snapshot is exposed. */
    public String getExposedPath() {
        int length = GetExposedPathLength(this.handle);
        if (length == 0) {
            return "";
        }
        char[] chars = new char[length];
        GetExposedPath(this.handle, chars);
        return new String(chars);
    }

    /** The ID of the snapshot provider. */
    public UUID getProviderId() {
        byte[] bytes = new byte[16];
        GetProviderId(this.handle, bytes);
        return VssUtils.toUUID(bytes);
    }

    /** The snapshot provider attributes. */
    public int getSnapshotAttributes() {
        return GetSnapshotAttributes(this.handle);
    }

    /** The number of 100-nanosecond units of time since January 1, 1601 (UTC) when the Volume Shadow Copy Service created the snapshot. For more information, see the GetSystemTime and FileTimeToSystemTime functions (MSDN).*/
    public long getCreationTimestamp() {
        // One second is 10,000,000 of these 100-nanosecond units, so one day is 864,000,000,000.
        return GetCreationTimestamp(this.handle);
    }

    /** The snapshot status.  */
    public VssSnapshotState getStatus() {
        int status = GetStatus(this.handle);
        // This is a linear search. A native code with no matching constant becomes UNKNOWN instead
        // of throwing, unlike VssWriterState.fromCode.
        for (VssSnapshotState s : VssSnapshotState.values()) {
            if (status == s.getCode()) {
                return s;
            }
        }
        return VssSnapshotState.UNKNOWN;
    }

    /** Releases the snapshot properties. */
    @Override
    public void close(){
        // A second close() sees 0 and does nothing, so close() can be called more than once.
        if (this.handle != 0) {
            try {
                VssFreeSnapshotProperties(this.handle);
            }finally {
                // Zeroing in finally clears the handle even if the free throws, so a later close()
                // never frees it again.
                this.handle = 0;
            }
        }
    }

    private static native void GetSnapshotId(final long handle, final byte[] buf);

    private static native void GetSnapshotSetId(final long handle, final byte[] buf);

    private static native int GetSnapshotsCount(final long handle);

    private static native int GetSnapshotDeviceObjectLength(final long handle);

    private static native void GetSnapshotDeviceObject(final long handle, final char[] buf);

    private static native int GetOriginalVolumeNameLength(final long handle);

    private static native void GetOriginalVolumeName(final long handle, final char[] buf);

    private static native int GetOriginatingMachineLength(final long handle);

    private static native void GetOriginatingMachine(final long handle, final char[] buf);

    private static native int GetServiceMachineLength(final long handle);

    private static native void GetServiceMachine(final long handle, final char[] buf);

    private static native int GetExposedNameLength(final long handle);

    private static native void GetExposedName(final long handle, final char[] buf);

    private static native int GetExposedPathLength(final long handle);

    private static native void GetExposedPath(final long handle, final char[] buf);

    private static native void GetProviderId(final long handle, final byte[] bytes);

    private static native int GetSnapshotAttributes(final long handle);

    private static native long GetCreationTimestamp(final long handle);

    private static native int GetStatus(final long handle);

    private static native void VssFreeSnapshotProperties(final long handle);
}
