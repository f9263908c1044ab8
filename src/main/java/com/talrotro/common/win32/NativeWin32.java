/*
 * Loads the native Windows library built for the JVM's architecture.
 */
package com.talrotro.common.win32;

public class NativeWin32
{
	public static void load()
	{
		String arch = System.getProperty("os.arch");
		// An arch such as amd64 picks x64; anything else, x86.
		String libname = arch.contains("64") ? "a5native-win32-x64" : "a5native-win32-x86";
		System.loadLibrary(libname);
	}
}
