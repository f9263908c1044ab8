/*
 * Loads the native library once, at class initialization, then builds VssApi instances.
 */
package com.jalvelio.vss.win32;

class Win32VssApiService{

    static {
        final String arch = System.getProperty("os.arch");
        // Any os.arch containing "64", such as "amd64", selects x64; others select x86.
        final String libraryName = arch.contains("64") ? "a5native-win32-x64" : "a5native-win32-x86";

        System.loadLibrary(libraryName);
    }

    public VssApi newApi() {
        return new VssApi(Win32Services.INSTANCE);
    }

}
