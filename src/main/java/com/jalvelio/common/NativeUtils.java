package com.jalvelio.common;

public class NativeUtils {

	// will use only the part up to the first NUL if present
	public static String convertNullTerminatedCharArrayToString (char c[]) {
		if (c == null)
			return null;
		int nullpos;
		// Afterwards nullpos is the NUL index or c.length; {'a','b','\0','c'} gives "ab".
		for (nullpos = 0; nullpos < c.length && c[nullpos] != '\0'; ++nullpos)
			;
		return new String(c, 0, nullpos);
	}
	
	/**
	 * Loads the Windows build of the named native library for this JVM's architecture, e.g.
	 * "a5native" as a5native-win32-x64 on a 64-bit JVM, from java.library.path.
	 */
	public static void loadWindowsLibrary (String name) {
		String arch = System.getProperty("os.arch");
		System.loadLibrary(name + (arch.contains("64") ? "-win32-x64" : "-win32-x86"));
	}
}
