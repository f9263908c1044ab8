/*
 * Binds the Windows Ole32 library through JNA, adding a CoInitializeSecurity mapping and the
 * authentication, impersonation and capability constants passed to it, on top of JNA's own Ole32
 * interface.
 */
package com.jalvelio.vss.win32;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Ole32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.win32.W32APIOptions;

interface Ole32Ex extends Ole32 {
    public static final WinDef.DWORD RPC_C_AUTHN_LEVEL_PKT_PRIVACY = new WinDef.DWORD(6);

    public static final WinDef.DWORD RPC_C_IMP_LEVEL_IMPERSONATE = new WinDef.DWORD(3);

    public static final WinDef.DWORD EOAC_DYNAMIC_CLOAKING = new WinDef.DWORD(0x40);

    /**
     * Loaded with Unicode options, so string-typed calls map to the wide-character entry points.
     */
    Ole32Ex INSTANCE = Native.loadLibrary("Ole32", Ole32Ex.class, W32APIOptions.UNICODE_OPTIONS);

    WinNT.HRESULT CoInitializeSecurity(Pointer pSecDesc, WinDef.LONG cAuthSvc, Pointer asAuthSvc, Pointer pReserved1, WinDef.DWORD dwAuthnLevel, WinDef.DWORD dwImpLevel, Pointer pAuthList, WinDef.DWORD dwCapabilities, Pointer pReserved2);
}
