/*
 * Reads the computer name in DNS host-name or NetBIOS form through GetComputerNameEx. It uses two
 * calls: the first, with no buffer, learns the required length, and the second fills a buffer of
 * exactly that size. The chars are then turned into a String that stops at the terminating null.
 */
package com.jalvelio.system.win32;

import com.jalvelio.common.NativeUtils;
import com.jalvelio.common.system.AbstractSystemService;
import com.jalvelio.disk.win32.Kernel32Ex;
import com.google.common.base.Preconditions;
import com.sun.jna.ptr.IntByReference;

public class WindowsSystemService extends AbstractSystemService {

    @Override
    public String getHostName() {
        final int computerNameFormat = 1; // ComputerNameDnsHostname

        return getHostName(computerNameFormat);
    }

    public String getShortHostName() {
        final int computerNameFormat = 0; // ComputerNameNetBIOS

        return getHostName(computerNameFormat);
    }

    private String getHostName(final int computerNameFormat) {
        final Kernel32Ex kernel32 = Kernel32Ex.INSTANCE;

        // First call with no buffer only fetches the required length.
        final IntByReference size = new IntByReference(0);
        // With a null buffer the call has to fail and store the needed length, including the
        // terminating null, in size; a success here is treated as an illegal state.
        final boolean expectToFail = kernel32.GetComputerNameEx(computerNameFormat, null, size);
        Preconditions.checkState(!expectToFail);

        final char[] buffer = new char[size.getValue()];
        final boolean fSuccess = kernel32.GetComputerNameEx(computerNameFormat, buffer, size);
        Preconditions.checkState(fSuccess, "NetBIOS computer name lookup failed");

        // Characters from the first null onward are dropped.
        return NativeUtils.convertNullTerminatedCharArrayToString(buffer);
    }
}
