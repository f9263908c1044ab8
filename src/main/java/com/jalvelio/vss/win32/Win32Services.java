package com.jalvelio.vss.win32;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.OleAuto;
import com.sun.jna.platform.win32.WTypes;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/**
 * The kernel32 volume calls and the BSTR handling the VSS layer needs. BSTRs travel as the native
 * address in a long, as the JNI layer hands them out.
 */
interface Win32Services extends StdCallLibrary {
    Win32Services INSTANCE = Native.load("kernel32", Win32Services.class, W32APIOptions.UNICODE_OPTIONS);

    boolean GetVolumePathName(String lpszFileName, char[] lpszVolumePathName, int cchBufferLength);

    boolean GetVolumeNameForVolumeMountPoint(String lpszVolumeMountPoint, char[] lpszVolumeName, int cchBufferLength);

    int GetLastError();

    default String bstrToString(long bstr) {
        return bstr == 0 ? null : new Pointer(bstr).getWideString(0);
    }

    default void releaseBstr(long bstr) {
        if (bstr != 0) {
            OleAuto.INSTANCE.SysFreeString(new WTypes.BSTR(new Pointer(bstr)));
        }
    }

    default long stringToBstr(String value) {
        return Pointer.nativeValue(OleAuto.INSTANCE.SysAllocString(value).getPointer());
    }
}
