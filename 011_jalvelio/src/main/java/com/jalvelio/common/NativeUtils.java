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
	
}
