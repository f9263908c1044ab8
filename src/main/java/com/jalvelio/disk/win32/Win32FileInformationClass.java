/*
 * Pairs each by-handle information class with its stored native number, which getValue returns;
 * the numbers are explicit, so declaration order does not matter.
 */
package com.jalvelio.disk.win32;

/**
 * The FILE_INFO_BY_HANDLE_CLASS values that GetFileInformationByHandleEx takes.
 */
enum Win32FileInformationClass {
    FileBasicInfo(0),
    FileStandardInfo(1),
    FileNameInfo(2),
    FileStreamInfo(7),
    FileAttributeTagInfo(9);

    private final int value;

    Win32FileInformationClass(int value) {
        this.value = value;
    }

    int getValue() {
        return value;
    }
}
