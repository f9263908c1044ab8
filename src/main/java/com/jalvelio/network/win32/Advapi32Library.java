/*
 * Binds three Advapi32 functions through JNA with Unicode options, so Java strings are passed as
 * wide strings. INSTANCE is loaded once, when the interface is first used. Win32NetworkService
 * drives logon, impersonation and revert through it.
 */
package com.jalvelio.network.win32;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.win32.W32APIOptions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

@SuppressFBWarnings
@SuppressWarnings("pmd:UseUtilityClass")
public interface Advapi32Library extends Library {

    Advapi32Library  INSTANCE = Native.loadLibrary("Advapi32", Advapi32Library.class, W32APIOptions.UNICODE_OPTIONS);

    /**
     * On success the new token handle is written into token; the caller owns that handle and must
     * close it.
     */
    boolean LogonUser(final String userName,
                        final String domain,
                        final String password,
                        final int logonType,
                        final int logonProvider,
                        final WinNT.HANDLEByReference token);

    boolean RevertToSelf();

    boolean ImpersonateLoggedOnUser(final WinNT.HANDLE token);
}
