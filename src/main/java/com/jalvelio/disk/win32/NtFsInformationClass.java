package com.jalvelio.disk.win32;

/**
 * The FS_INFORMATION_CLASS values that NtQueryVolumeInformationFile takes.
 */
enum NtFsInformationClass {
    FileFsVolumeInformation(1);

    private final int value;

    NtFsInformationClass(int value) {
        this.value = value;
    }

    int getValue() {
        return value;
    }
}
