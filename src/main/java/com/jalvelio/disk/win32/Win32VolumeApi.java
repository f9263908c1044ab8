/*
 * Wraps Windows volume calls from kernel32 and advapi32 through JNA. It enumerates volumes and,
 * for a single volume, reports its drive type, physical disk numbers, path names and mount points;
 * it also lists DOS devices and logical drives and enables backup-related privileges for the
 * current process. Each method calls Kernel32Ex.INSTANCE directly, and the only shared state is
 * the StringResource, which goes into each UnhandledVolumeApiException along with the failing API
 * name and its GetLastError code. Variable-length results come either from find-first/find-next
 * loops, whose handle is closed in a finally block, or from a retry with a larger buffer.
 * Multi-string buffers are split by convertNullTerminatedCharArrayListToStringArray, and
 * getPhysicalDrives expects a name ending in a backslash, as getVolumeNames returns.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.NativeUtils;
import com.jalvelio.common.StringResource;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

import java.nio.file.AccessDeniedException;
import java.util.ArrayList;
import java.util.List;

public class Win32VolumeApi {
    /**
     * Value to be passed to <code>DeviceIoControl</code> to retrieve information about the extents of the disks the
     * volume is a part of.
     */
    private static final int IOCTL_VOLUME_GET_VOLUME_DISK_EXTENTS = 0x00560000;
    /**
     * The size of the native <code>VOLUME_DISK_EXTENTS</code> structure.
     */
    private static final int VOLUME_DISK_EXTENTS_STRUCTURE_SIZE = 32;

    /**
     * The byte offset of the <code>Extents</code> field within the <code>VOLUME_DISK_EXTENTS</code> structure.
     */
    private static final int VOLUME_DISK_EXTENTS_EXTENTS_FIELD_OFFSET = 8;

    /**
     * The size of the native <code>DISK_EXTENT</code> structure.
     */
    private static final int DISK_EXTENT_STRUCTURE_SIZE = 24;

    /**
     * Used by every method to build localized exception text, and passed on to each
     * Win32VolumeInformation so that its later queries report errors the same way.
     */
    private final StringResource strRes;

    public Win32VolumeApi(StringResource strRes) {
        this.strRes = strRes;
    }

    /**
     * Returns each volume GUID path in the order the system enumerates them. An
     * ERROR_NO_MORE_FILES from FindFirstVolume yields an empty array, and any other failure throws
     * with the API name and error code.
     */
    public String[] getVolumeNames() throws UnhandledVolumeApiException {
        Kernel32Ex kernel = Kernel32Ex.INSTANCE;
        char[] volumeName = new char[WinDef.MAX_PATH];

        // The volume name format is always \\?\Volume{ volume GUID }\, so the MAX_PATH limit does not apply.
        WinNT.HANDLE handle = kernel.FindFirstVolume(volumeName, volumeName.length);
        // FindFirstVolume signals failure with INVALID_HANDLE_VALUE rather than null, so the
        // handle is compared against that value.
        if (Kernel32Ex.INVALID_HANDLE_VALUE.equals(handle)) {
            int error = kernel.GetLastError();
            if (error == WinError.ERROR_NO_MORE_FILES) {
                return new String[0];
            }
            throw new UnhandledVolumeApiException(strRes, "FindFirstVolume", error);
        }
        // FindFirstVolume has already written the first name into the buffer, so it is added
        // before the loop; each FindNextVolume call then overwrites the same buffer.
        List<String> volumeNames = new ArrayList<>();
        volumeNames.add(
                NativeUtils.convertNullTerminatedCharArrayToString(
                        volumeName
                )
        );
        try {
            while (true) {
                // ERROR_NO_MORE_FILES is the normal end of the enumeration; only other codes are
                // treated as errors.
                if (!kernel.FindNextVolume(handle, volumeName, volumeName.length)) {
                    int error = kernel.GetLastError();
                    if (error != WinError.ERROR_NO_MORE_FILES) {
                        throw new UnhandledVolumeApiException(strRes, "FindNextVolume", error);
                    }
                    break;
                }
                volumeNames.add(
                        NativeUtils.convertNullTerminatedCharArrayToString(
                                volumeName
                        )
                );
            }
        } finally {
            // Closing in finally releases the search handle even when FindNextVolume throws.
            kernel.FindVolumeClose(handle);
        }
        return volumeNames.toArray(new String[volumeNames.size()]);
    }

    /**
     * Only the drive type is queried here; file system details are fetched by
     * Win32VolumeInformation when first requested.
     */
    public VolumeInformation getVolumeInformation(String volumeName) {
        DriveType driveType = getDriveType(volumeName);
        return new Win32VolumeInformation(strRes, volumeName, driveType);
    }

    /**
     * Any code not listed below, such as a path with no root directory, maps to Unknown instead of
     * throwing.
     */
    DriveType getDriveType(String volumeName) {
        Kernel32Ex kernel = Kernel32Ex.INSTANCE;
        int driveType = kernel.GetDriveType(volumeName);
        switch (driveType) {
            case WinBase.DRIVE_FIXED:
                return DriveType.Fixed;
            case WinBase.DRIVE_REMOVABLE:
                return DriveType.Removable;
            case WinBase.DRIVE_CDROM:
                return DriveType.CDROM;
            case WinBase.DRIVE_REMOTE:
                return DriveType.Remote;
            case WinBase.DRIVE_RAMDISK:
                return DriveType.RamDisk;
            default:
                return DriveType.Unknown;
        }
    }

    /**
     * Returns the disk number of each extent of the volume, in the order the IOCTL reports them,
     * so a volume with several extents on one disk yields repeated numbers. An access-denied open
     * is reported as AccessDeniedException so callers can tell it apart from other failures.
     */
    int[] getPhysicalDrives(String volumeName)
            throws UnhandledVolumeApiException,
            AccessDeniedException {
        Kernel32Ex kernel = Kernel32Ex.INSTANCE;
        // Drops the final character, which is the trailing backslash of a \\?\Volume{...}\ name,
        // so that CreateFile opens the volume device rather than its root directory.
        String fileName = volumeName.substring(0, volumeName.length() - 1);
        WinNT.HANDLE disk = kernel.CreateFile(
                fileName,
                WinNT.GENERIC_READ,
                WinNT.FILE_SHARE_READ |
                        WinNT.FILE_SHARE_WRITE,
                null,
                WinNT.OPEN_EXISTING,
                0,
                null
        );
        if (Kernel32Ex.INVALID_HANDLE_VALUE.equals(disk)) {
            int error = kernel.GetLastError();
            if (error == WinError.ERROR_ACCESS_DENIED) {
                throw new AccessDeniedException(fileName);
            }
            throw new UnhandledVolumeApiException(strRes, "CreateFile", error);
        }
        try {
            // 32 bytes holds the 8-byte header (the extent count plus padding) and exactly one
            // 24-byte DISK_EXTENT, so a volume with a single extent succeeds on the first call.
            Memory volumeDiskExtents = new Memory(VOLUME_DISK_EXTENTS_STRUCTURE_SIZE);
            // If the native allocation fails, a localized OutOfMemoryError is thrown instead of
            // passing the memory to DeviceIoControl.
            if (!volumeDiskExtents.valid()) {
                throw new OutOfMemoryError(strRes.getString("failed.to.allocate.memory.for.volume.disk.extents"));
            }
            volumeDiskExtents.clear();
            IntByReference bytesReturned = new IntByReference(0);
            if (kernel.DeviceIoControl(
                    disk,
                    IOCTL_VOLUME_GET_VOLUME_DISK_EXTENTS,
                    Pointer.NULL,
                    0,
                    volumeDiskExtents,
                    (int) volumeDiskExtents.size(),
                    bytesReturned,
                    Pointer.NULL
            )) {
                // Simple case: if there is 1 disk returned (the first field in the VOLUME_DISK_EXTENTS structure)...
                return new int[]{volumeDiskExtents.getInt(VOLUME_DISK_EXTENTS_EXTENTS_FIELD_OFFSET)};
            }
            // ERROR_MORE_DATA means only the header and first extent fit, but the count at offset
            // 0 is still filled in and tells how much room to allocate.
            int error = kernel.GetLastError();
            if (error != WinError.ERROR_MORE_DATA) {
                throw new UnhandledVolumeApiException(strRes,
                        "DeviceIoControl(IOCTL_VOLUME_GET_VOLUME_DISK_EXTENTS)", error);
            }
            // Slightly more complex case:
            // Get the number of disks first (we might as well, it is the first value of the VOLUME_DISK_EXTENTS
            // structure).
            int numberOfDiskExtents = volumeDiskExtents.getInt(0);
            // Then allocate enough memory and get the details.
            volumeDiskExtents = new Memory(
                    VOLUME_DISK_EXTENTS_EXTENTS_FIELD_OFFSET +
                            DISK_EXTENT_STRUCTURE_SIZE * numberOfDiskExtents
            );
            // With 3 extents the second buffer is 8 + 24 * 3 = 80 bytes.
            if (!kernel.DeviceIoControl(
                    disk,
                    IOCTL_VOLUME_GET_VOLUME_DISK_EXTENTS,
                    Pointer.NULL,
                    0,
                    volumeDiskExtents,
                    (int) volumeDiskExtents.size(),
                    bytesReturned,
                    Pointer.NULL
            )) {
                throw new UnhandledVolumeApiException(strRes,
                        "DeviceIoControl(IOCTL_VOLUME_GET_VOLUME_DISK_EXTENTS)", kernel.GetLastError());
            }
            // TODO: check the number of bytes returned, and adjust the returned array accordingly?
            int[] ids = new int[numberOfDiskExtents];
            // Each DISK_EXTENT starts with its DiskNumber, so for 3 extents the numbers are read
            // at offsets 8, 32 and 56.
            for (int i = 0; i < numberOfDiskExtents; i++) {
                ids[i] = volumeDiskExtents.getInt(
                        VOLUME_DISK_EXTENTS_EXTENTS_FIELD_OFFSET +
                                i * DISK_EXTENT_STRUCTURE_SIZE
                );
            }
            return ids;
        } finally {
            // The volume handle is closed on every path, including each exception thrown above.
            kernel.CloseHandle(disk);
        }
    }

    /**
     * Passing a null device name makes QueryDosDevice return the full list of MS-DOS device names
     * as a multi-string.
     */
    String[] getDosDevices()
            throws UnhandledVolumeApiException {
        Kernel32Ex kernel = Kernel32Ex.INSTANCE;
        int iteration = 0;
        int error;
        // Each retry grows the buffer by 65536 chars (65536, then 131072, then 196608). The loop
        // ends when the call succeeds or when it fails with an error other than
        // ERROR_INSUFFICIENT_BUFFER, which is then thrown.
        do {
            ++iteration;
            // The documentation for QueryDosDevice does not indicate the MAX_PATH restriction for a return buffer
            // so we will increase the buffer size if not enough space is initially allocated for the entire list.
            int bufferSize = iteration * 65536;
            char[] dosDeviceNames = new char[bufferSize];
            int returnValue = kernel.QueryDosDevice(null, dosDeviceNames, bufferSize);
            if (returnValue > 0) {
                return convertNullTerminatedCharArrayListToStringArray(dosDeviceNames);
            }
            error = kernel.GetLastError();
        } while (error == WinError.ERROR_INSUFFICIENT_BUFFER);
        throw new UnhandledVolumeApiException(strRes, "QueryDosDevice", error);
    }

    /**
     * Splits a Windows multi-string, meaning null-terminated strings followed by one extra null,
     * into an array. A null input gives null, and a buffer whose first char is null gives an empty
     * array.
     */
    static String[] convertNullTerminatedCharArrayListToStringArray(char[] chars) {
        if (chars == null) {
            return null;
        }
        if (chars[0] == '\0') {
            return new String[0];
        }
        List<String> paths = new ArrayList<>();
        int offset = 0;
        // Scanning starts at 1 because index 0 is already known to be non-null, so the first
        // string has at least one character.
        for (int i = 1; i < chars.length; i++) {
            if (chars[i] == '\0') {
                // Takes the characters from offset up to this null, then moves offset and i to the
                // first char of the next string.
                paths.add(new String(chars, offset, i - offset));
                offset = i + 1;
                ++i;
                // There are two null characters in a row, denoting the end of the list.
                if (i + 1 < chars.length // Bounds check.
                        && (chars[offset] == '\0')
                        && (chars[i] == '\0')) {
                    // For example, with "C:\", "D:\" in a larger zeroed buffer, the null at 3 adds
                    // "C:\" and sets offset to 4. The null at 7 then adds "D:\" and sets offset to
                    // 8, and because chars[8] is null the loop stops with two entries.
                    break;
                }
            }
        }
        return paths.toArray(new String[paths.size()]);
    }

    /**
     * Returns the drive letters and mounted folder paths of the volume. The first attempt uses
     * MAX_PATH + 1 chars; on ERROR_MORE_DATA, returnLength holds the needed size in chars, so one
     * retry is made with exactly that size.
     */
    String[] getVolumePathNames(String volumeName)
            throws UnhandledVolumeApiException {
        Kernel32Ex kernel = Kernel32Ex.INSTANCE;
        char[] names = new char[WinDef.MAX_PATH + 1];
        IntByReference returnLength = new IntByReference();
        if (!kernel.GetVolumePathNamesForVolumeName(volumeName, names, names.length, returnLength)) {
            int error = kernel.GetLastError();
            if (error == WinError.ERROR_MORE_DATA) {
                names = new char[returnLength.getValue()];
                if (!kernel.GetVolumePathNamesForVolumeName(volumeName, names, names.length, returnLength)) {
                    throw new UnhandledVolumeApiException(strRes, "GetVolumePathNamesForVolumeName",
                            kernel.GetLastError());
                }
            } else {
                throw new UnhandledVolumeApiException(strRes, "GetVolumePathNamesForVolumeName", error);
            }
        }
        return convertNullTerminatedCharArrayListToStringArray(names);
    }

    /**
     * Returns the mounted folders on the given volume. As in getVolumeNames, ERROR_NO_MORE_FILES
     * from the first call yields an empty array, and the search handle is closed in finally.
     */
    String[] getVolumeMountPoints(String volumeName)
            throws UnhandledVolumeApiException {
        Kernel32Ex kernel = Kernel32Ex.INSTANCE;
        char[] volumeMountPoint = new char[WinDef.MAX_PATH];
        WinNT.HANDLE handle = kernel.FindFirstVolumeMountPoint(
                volumeName, volumeMountPoint, volumeMountPoint.length);
        if (Kernel32Ex.INVALID_HANDLE_VALUE.equals(handle)) {
            int error = kernel.GetLastError();
            if (error == WinError.ERROR_NO_MORE_FILES) {
                return new String[0];
            }
            throw new UnhandledVolumeApiException(strRes, "FindFirstVolumeMountPoint", error);
        }
        List<String> mountPoints = new ArrayList<>();
        mountPoints.add(NativeUtils.convertNullTerminatedCharArrayToString(volumeMountPoint));
        try {
            while (true) {
                if (!kernel.FindNextVolumeMountPoint(
                        handle,
                        volumeMountPoint,
                        volumeMountPoint.length
                )) {
                    int error = kernel.GetLastError();
                    if (error != WinError.ERROR_NO_MORE_FILES) {
                        throw new UnhandledVolumeApiException(strRes, "FindNextVolumeMountPoint", error);
                    }
                    break;
                }
                mountPoints.add(
                        NativeUtils.convertNullTerminatedCharArrayToString(
                                volumeMountPoint
                        )
                );
            }
        } finally {
            kernel.FindVolumeMountPointClose(handle);
        }
        return mountPoints.toArray(new String[mountPoints.size()]);
    }

    /**
     * Returns the root string of each logical drive, such as "C:\", split from the multi-string
     * that GetLogicalDriveStrings fills.
     */
    String[] getLogicalDrives()
            throws UnhandledVolumeApiException {
        Kernel32Ex kernel = Kernel32Ex.INSTANCE;
        // GetLogicalDriveStrings() has a fixed size return buffer, so we can allocate the required size from the
        // beginning. (104 TCHARs, where each *drive* (not volume) string contains 4 TCHARs, meaning a maximum of 26
        // logical drives are possible).
        char[] drives = new char[26 * 4 + 1];
        int result = kernel.GetLogicalDriveStrings(drives.length, drives);
        // Zero means failure. A result larger than the buffer is the required size, so the call is
        // repeated once with result + 1 chars, and a second oversized result is also treated as
        // failure.
        if (result == 0) {
            int error = kernel.GetLastError();
            throw new UnhandledVolumeApiException(strRes, "GetLogicalDriveStrings", error);
        } else if (result > drives.length) {
            drives = new char[result + 1];
            result = kernel.GetLogicalDriveStrings(drives.length, drives);
            if ((result == 0) || (result > drives.length)) {
                int error = kernel.GetLastError();
                throw new UnhandledVolumeApiException(strRes, "GetLogicalDriveStrings", error);
            }
        }
        return convertNullTerminatedCharArrayListToStringArray(drives);
    }

    /**
     * Enables the backup, restore and security privileges on the current process token, one at a
     * time and in that order. The first privilege that cannot be enabled stops the sequence with
     * an exception, and the token handle is closed in finally.
     */
    void acquireBackupPrivileges() throws UnhandledVolumeApiException {
        Advapi32 advapi = Advapi32.INSTANCE;
        Kernel32Ex kernel = Kernel32Ex.INSTANCE;
        WinNT.HANDLEByReference hToken = new WinNT.HANDLEByReference();
        if (!advapi.OpenProcessToken(
                kernel.GetCurrentProcess(),
                WinNT.TOKEN_ADJUST_PRIVILEGES,
                hToken
        )) {
            throw new UnhandledVolumeApiException(strRes, "OpenProcessToken", kernel.GetLastError());
        }
        try {
            // A single-entry TOKEN_PRIVILEGES is reused for all three privileges; enablePrivilege
            // overwrites its LUID and attributes on each call.
            WinNT.TOKEN_PRIVILEGES tp = new WinNT.TOKEN_PRIVILEGES(1);
            tp.Privileges[0] = new WinNT.LUID_AND_ATTRIBUTES(new WinNT.LUID(), new WinDef.DWORD());
            enablePrivilege(advapi, kernel, hToken, tp, WinNT.SE_BACKUP_NAME);
            enablePrivilege(advapi, kernel, hToken, tp, WinNT.SE_RESTORE_NAME);
            enablePrivilege(advapi, kernel, hToken, tp, "SeSecurityPrivilege");
        } finally {
            kernel.CloseHandle(hToken.getValue());
        }
    }

    /**
     * Looks up the LUID for privilegeName into tp, marks that entry enabled and applies it to the
     * token, throwing with the name of whichever API call failed.
     */
    private void enablePrivilege(Advapi32 advapi, Kernel32Ex kernel, WinNT.HANDLEByReference hToken,
                                 WinNT.TOKEN_PRIVILEGES tp, String privilegeName)
    throws UnhandledVolumeApiException {
        if (!advapi.LookupPrivilegeValue(null, privilegeName, tp.Privileges[0].Luid)) {
            throw new UnhandledVolumeApiException(strRes, "LookupPrivilegeValue", kernel.GetLastError());
        }
        tp.Privileges[0].Attributes.setValue(WinNT.SE_PRIVILEGE_ENABLED);
        if (!advapi.AdjustTokenPrivileges(hToken.getValue(), false, tp, tp.size(), null, null)) {
            throw new UnhandledVolumeApiException(strRes, "AdjustTokenPrivileges", kernel.GetLastError());
        }
        // AdjustTokenPrivileges can return success while assigning nothing, in which case
        // GetLastError reports ERROR_NOT_ALL_ASSIGNED. Checking it after a successful call is how
        // a process that does not hold the privilege is detected.
        int adjustError = kernel.GetLastError();
        if (adjustError == WinError.ERROR_NOT_ALL_ASSIGNED) {
            throw new UnhandledVolumeApiException(strRes, "AdjustTokenPrivileges", adjustError);
        }
    }
}
