package com.jalvelio.disk.win32;

/**
 * Queries about one volume. File system getters throw checked exceptions when the volume is not
 * ready, the query fails, or the file system is unknown.
 */
public interface VolumeInformation {
    String getVolumeName();
    DriveType getDriveType();
    String getFileSystemType() throws VolumeNotReadyException, UnhandledVolumeApiException, UnknownFileSystemException;
    /**
     * Declares no checked exceptions, unlike the getters around it.
     */
    boolean isFileSystemRecognized();

    /**
     * @return volume serial number (32 bits)
     * @throws VolumeNotReadyException on not ready volumes
     * @throws UnhandledVolumeApiException when volume serial number cannot be read
     * @throws UnknownFileSystemException on unknown file system
     */
    int getVolumeSerialNumber() throws VolumeNotReadyException, UnhandledVolumeApiException, UnknownFileSystemException;

    /**
     * @return flags of file system
     * @throws VolumeNotReadyException on not ready volumes
     * @throws UnhandledVolumeApiException when flags cannot be read
     * @throws UnknownFileSystemException on unknown file system
     */
    int getFileSystemFlags() throws VolumeNotReadyException, UnhandledVolumeApiException, UnknownFileSystemException;
}
