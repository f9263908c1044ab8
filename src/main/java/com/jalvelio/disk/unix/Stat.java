/*
 * Describes the result of a Unix stat call on a physical path: time stamps, size, owner, mode,
 * device and inode numbers, and tests for the file type. A Provider produces one for each path and
 * throws IOException when it cannot.
 */
package com.jalvelio.disk.unix;

import java.io.IOException;
import java.util.Optional;

public interface Stat {
    long getStatusChangeTime();

    long getLastModifiedTime();

    long getLastAccessedTime();

    long getSize();

    int getUid();

    int getGid();

    int getMode();

    DeviceNumber getDeviceNumber();

    Optional<DeviceNumber> getRDeviceNumber();

    long getLinkCount();

    long getInodeNumber();

    boolean isBlockDevice();

    boolean isCharacterDevice();

    boolean isFifo();

    boolean isRegularFile();

    boolean isDirectory();

    boolean isSymbolicLink();

    interface DeviceNumber {
        int getMajor();

        int getMinor();
    }

    interface Provider {
        Stat stat(String physicalPath) throws IOException;
    }
}
