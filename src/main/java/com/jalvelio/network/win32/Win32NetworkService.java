/*
 * Maps network-share connections and thread identity onto Windows calls. Shares are connected and
 * cancelled through MprLibrary, and logon and impersonation go through Advapi32Library. The
 * connection methods return the raw Win32 result code, with 0 meaning success. login and revert
 * form a pair: login makes the calling thread impersonate a new token, and revert ends that
 * impersonation.
 */
package com.jalvelio.network.win32;

import com.jalvelio.common.NetworkService;
import com.google.common.base.Preconditions;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.WinNT;

public class Win32NetworkService implements NetworkService {
    @Override
    public String getProcessOwnerName() {
        return Advapi32Util.getUserName();
    }

    public int connectToNetwork(final String networkPath, final String userName, final String password){
        MprLibrary lib = MprLibrary.INSTANCE;
        MprLibrary.NETRESOURCE nr = new MprLibrary.NETRESOURCE();
        nr.dwType = 1; // RESOURCETYPE_DISK
        nr.lpRemoteName = new WString(networkPath);
        int dwFlags = 516; // CONNECT_TEMPORARY | CONNECT_CURRENT_MEDIA

        // WNetAddConnection2 takes the password before the user name, which is why the two
        // arguments appear in that order.
        return lib.WNetAddConnection2(nr, password, userName, dwFlags);
    }

    public int disconnectToNetwork(final String networkPath){
        MprLibrary lib = MprLibrary.INSTANCE;
        return lib.WNetCancelConnection2(networkPath, 1 /* CONNECT_UPDATE_PROFILE */, true);
    }

    @Override
    public void login() {
        Advapi32Library lib = Advapi32Library.INSTANCE;
        WinNT.HANDLEByReference pToken = new WinNT.HANDLEByReference();
        // This logon type keeps the local identity and applies the new credentials only to
        // outbound network access, so no password is passed.
        Preconditions.checkState(lib.LogonUser("NETWORK SERVICE", "NT AUTHORITY", null, 9/*LOGON32_LOGON_NEW_CREDENTIALS*/, 3/*LOGON32_PROVIDER_WINNT50*/, pToken), "logon on user Failed");
        try {
            Preconditions.checkState(lib.ImpersonateLoggedOnUser(pToken.getValue()), "impersonation");
        } finally {
            // The token is closed in both the success and the failure path, so the handle obtained
            // by LogonUser is released either way.
            Kernel32.INSTANCE.CloseHandle(pToken.getValue());
        }
    }

    @Override
    public void revert() {
        Advapi32Library lib = Advapi32Library.INSTANCE;
        // Impersonation is per thread, so this must run on the same thread that called login.
        lib.RevertToSelf();
    }
}
