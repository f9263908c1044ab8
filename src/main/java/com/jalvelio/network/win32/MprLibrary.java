/*
 * Binds through JNA to the connection functions of the Windows Mpr library. The library is loaded
 * once as a shared instance with Unicode options, so its String and WString arguments are passed
 * as wide-character text.
 */
package com.jalvelio.network.win32;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Structure;
import com.sun.jna.WString;
import com.sun.jna.win32.W32APIOptions;

/**
 * The network connection functions of mpr.dll.
 */
public interface MprLibrary extends Library {

    /**
     * Loading runs when the interface is first initialised. On a host without the library, that
     * initialisation fails.
     */
    MprLibrary INSTANCE = Native.load("Mpr", MprLibrary.class, W32APIOptions.UNICODE_OPTIONS);

    /**
     * The NETRESOURCE structure naming the network resource to connect to.
     */
    @Structure.FieldOrder({"dwScope", "dwType", "dwDisplayType", "dwUsage", "lpLocalName", "lpRemoteName", "lpComment", "lpProvider"})
    class NETRESOURCE extends Structure {
        // JNA lays the native structure out in the FieldOrder annotation's order, not in
        // declaration order.
        public int dwScope;
        public int dwType;
        public int dwDisplayType;
        public int dwUsage;
        public WString lpLocalName;
        public WString lpRemoteName;
        public WString lpComment;
        public WString lpProvider;
    }

    /**
     * Returns the Win32 error code, zero on success.
     */
    int WNetAddConnection2(NETRESOURCE lpNetResource, String lpPassword, String lpUserName, int dwFlags);

    int WNetCancelConnection2(String lpName, int dwFlags, boolean fForce);
}
