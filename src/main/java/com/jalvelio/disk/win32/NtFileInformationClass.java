/*
 * Pairs each information class with its fixed native number; Win32DirectoryStream passes
 * FileDirectoryInformation's number to its directory query through getValue.
 */
package com.jalvelio.disk.win32;

/**
 * The FILE_INFORMATION_CLASS values that NtQueryInformationFile and NtQueryDirectoryFile take.
 */
enum NtFileInformationClass {
    FileDirectoryInformation(1),
    FileInternalInformation(6),
    FileEaInformation(7),
    FileHardLinkInformation(46);

    private final int value;

    NtFileInformationClass(int value) {
        this.value = value;
    }

    int getValue() {
        return value;
    }
}
