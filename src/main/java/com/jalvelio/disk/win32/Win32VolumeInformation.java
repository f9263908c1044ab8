package com.jalvelio.disk.win32;

import com.jalvelio.common.NativeUtils;
import com.jalvelio.common.StringResource;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.ptr.IntByReference;

/**
 * Represents information about a volume.
 */
class Win32VolumeInformation implements VolumeInformation {
    /**
     * Volume name.
     */
    private final String volumeName;
    /**
     * Volume drive type.
     */
    private final DriveType driveType;
    /**
     * Access to string resources.
     */
    private final StringResource stringResource;
    /**
     * The public properties of this class depend on information returned from the GetVolumeInformation API, which
     * often depend on having mounted media to respond.  Therefore meaningful initialization is deferred until that
     * information is requested.
     */
    private Info info;

    /**
     * @param stringResource Access to string resources.
     * @param volumeName     Volume name.
     * @param driveType      Volume drive type.
     */
    Win32VolumeInformation(StringResource stringResource, String volumeName, DriveType driveType) {
        this.volumeName = volumeName;
        this.driveType = driveType;
        this.stringResource = stringResource;
        // null means GetVolumeInformation has not yet succeeded for this volume.
        this.info = null;
    }

    public String getVolumeName() {
        return volumeName;
    }

    public DriveType getDriveType() {
        return driveType;
    }

    /**
     * Any of the three failures counts as unrecognized, including media that is not ready.
     * Failures are not cached, so every call queries the volume again.
     */
    public boolean isFileSystemRecognized() {
        try {
            getInformation();
        } catch (VolumeNotReadyException | UnhandledVolumeApiException | UnknownFileSystemException ex) {
            return false;
        }
        return true;
    }

    public String getFileSystemType()
            throws VolumeNotReadyException,
            UnhandledVolumeApiException,
            UnknownFileSystemException {
        return getInformation().getFileSystemType();
    }

    public int getVolumeSerialNumber()
            throws VolumeNotReadyException,
            UnhandledVolumeApiException,
            UnknownFileSystemException {
        return getInformation().getVolumeSerialNumber();
    }

    public int getFileSystemFlags()
            throws VolumeNotReadyException,
            UnhandledVolumeApiException,
            UnknownFileSystemException {
        return getInformation().getFileSystemFlags();
    }

    private Info getInformation()
            throws VolumeNotReadyException,
            UnhandledVolumeApiException,
            UnknownFileSystemException {
        // Only a successful query is cached. After a failure info stays null, so a later call
        // retries, for example once media has been inserted.
        if (info == null) {
            Kernel32Ex kernel = Kernel32Ex.INSTANCE;
            IntByReference volumeSerialNumber = new IntByReference();
            IntByReference maximumComponentLength = new IntByReference();
            IntByReference fileSystemFlags = new IntByReference();
            // MAX_PATH + 1 chars leaves room for the terminating '\0' of the file system name.
            char[] fileSystemName = new char[WinDef.MAX_PATH + 1];
            getVolumeInformation(
                volumeName,
                kernel,
                volumeSerialNumber,
                maximumComponentLength,
                fileSystemFlags,
                fileSystemName
            );
            info = new Info(
                fileSystemFlags.getValue(),
                volumeSerialNumber.getValue(),
                NativeUtils.convertNullTerminatedCharArrayToString(fileSystemName)
            );
        }
        return info;
    }

    private void getVolumeInformation(String volumeName, Kernel32Ex kernel, IntByReference volumeSerialNumber,
                                            IntByReference maximumComponentLength, IntByReference fileSystemFlags,
                                            char[] fileSystemName)
            throws VolumeNotReadyException,
            UnknownFileSystemException,
            UnhandledVolumeApiException {
        // The volume label is not requested, so the name buffer is null with length 0.
        // ERROR_NOT_READY and ERROR_UNRECOGNIZED_VOLUME get their own exceptions; any other error
        // is unhandled.
        if (!kernel.GetVolumeInformation(
            volumeName,
            null,
            0,
            volumeSerialNumber,
            maximumComponentLength,
            fileSystemFlags,
            fileSystemName,
            fileSystemName.length
        )) {
            int error = kernel.GetLastError();
            if (error == WinError.ERROR_NOT_READY) {
                throw new VolumeNotReadyException();
            }
            if (error == WinError.ERROR_UNRECOGNIZED_VOLUME) {
                throw new UnknownFileSystemException(stringResource);
            }
            throw new UnhandledVolumeApiException(stringResource, "GetVolumeInformation", error);
        }
    }

    /**
     * The fields of this class contain the information returned from the GetVolumeInformation API.
     */
    private static class Info {
        private final int fileSystemFlags;
        /**
         * Holds the native unsigned 32-bit serial number as an int, so values above 0x7FFFFFFF
         * read as negative.
         */
        private final int volumeSerialNumber;
        private final String fileSystemType;

        /**
         * @param fileSystemFlags     File System flags.
         * @param volumeSerialNumber  Volume serial number.
         * @param fileSystemType      File system type (e.g. "NTFS")
         */
        Info(int fileSystemFlags, int volumeSerialNumber, String fileSystemType) {
            this.fileSystemFlags = fileSystemFlags;
            this.volumeSerialNumber = volumeSerialNumber;
            this.fileSystemType = fileSystemType;
        }

        /**
         * @return File System flags.
         */
        int getFileSystemFlags() {
            return fileSystemFlags;
        }

        /**
         * @return Volume serial number.
         */
        int getVolumeSerialNumber() {
            return volumeSerialNumber;
        }

        /**
         * @return File system type (e.g. "NTFS")
         */
        String getFileSystemType() {
            return fileSystemType;
        }
    }
}
