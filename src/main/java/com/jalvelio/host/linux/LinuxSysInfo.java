/*
 * Calls the native sysinfo function through the library chosen by architecture. get() replaces a
 * static one-element array on every call, and getTotalMemory reads slot 0 of it. Because that
 * array is shared, every instance reports the most recent get() result.
 */
package com.jalvelio.host.linux;

import static com.google.common.base.Preconditions.checkState;

public class LinuxSysInfo
{
    private static long[] systemInfoOut;

    static
    {
        String arch = System.getProperty("os.arch");

        String libraryName;

        if (arch.contains("64"))
        {
            libraryName = "a5native-linux-x64";
        }
        else
        {
            libraryName = "a5native-linux-x86";
        }

        System.loadLibrary(libraryName);
    }

    private LinuxSysInfo()
    {
    }

    public static LinuxSysInfo get()
    {
        systemInfoOut = new long[1];
        int error = sysinfo(systemInfoOut);
        // A nonzero native result throws IllegalStateException before any instance is returned.
        checkState(error == 0, "get system info returned an error (%s)", error);

        return new LinuxSysInfo();
    }

    public Long getTotalMemory()
    {
        return systemInfoOut[0];
    }

    private static native int sysinfo(long[] systemInfoOut);
}
