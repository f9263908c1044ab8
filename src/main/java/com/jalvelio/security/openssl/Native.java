/*
 * Finds and loads the JNI library once, during class initialization, and records whether that
 * worked. Each wrapper's static block calls CheckLibrary, so a failed load makes those classes
 * fail to initialize with the stored message. The search checks the working directory and then
 * each java.library.path entry for the platform-mapped file name. Missing files are skipped, and
 * load errors are logged without stopping the search.
 */
package com.jalvelio.security.openssl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class Native {
	private static final Logger LOGGER = LoggerFactory.getLogger(Native.class);

	private static final String libraryName = "jalvelio-openssl-jni";

	/**
	 * Only the static block sets this, and CheckLibrary reads it.
	 */
	private static boolean nativeLibraryLoaded = false;

	/**
	 * This is filled only after a search that loaded nothing, so it stays empty on success.
	 */
	private static String errorMessage = "";

	static {
		String fullLibraryName = Native.libraryName;
		String dataModel = System.getProperty("os.arch").toLowerCase();
		// On amd64, x86_64 and sparc the name gets a "64" suffix, giving "jalvelio-openssl-jni64".
		// Then mapLibraryName adds the platform prefix and extension.
		if (dataModel.contains("amd64") || dataModel.contains("x86_64") || dataModel.contains("sparc")) {
			dataModel = "64";
		}
		else {
			dataModel = "";
		}
		fullLibraryName += dataModel;
		String systemLibraryName = System.mapLibraryName(fullLibraryName);

		// The working directory comes first, so a copy there is tried before any library-path
		// entry.
		List<String> paths = new ArrayList<>();
		paths.add(System.getProperty("user.dir"));
		paths.addAll(Arrays.asList(initializePath("java.library.path")));
		
		for(String path : paths) {
			File nativeLibFile = new File(path, systemLibraryName);
			if (!nativeLibFile.exists()) {
				continue;
			}
			
			String nativeLibPath = nativeLibFile.getAbsolutePath();
	
			try {
				System.load(nativeLibPath);
				nativeLibraryLoaded = true;
			}
			catch (final Throwable e) {
				// The error is logged and the loop goes on to the remaining paths.
				LOGGER.error("Failed to load native library: '" + nativeLibPath, e);
			}
		}

		if (!nativeLibraryLoaded) {
			// The message gives the OS name, the architecture and the working-directory file name.
			errorMessage = String.format("load native library failed: os.name=%s os.arch=%s nativeLibPath=%s", System.getProperty("os.name"), System.getProperty("os.arch"),
					System.getProperty("user.dir") + File.separator + systemLibraryName);
		}
	}
	
	/**
	 * Splits a path-list property into entries, and an empty segment between separators becomes
	 * ".". With ':' as the separator, "a::b" gives [a, ., b]. An unset property yields one empty
	 * entry, and a trailing separator leaves an empty last entry.
	 */
	private static String[] initializePath(String propname) {
		String ldpath = System.getProperty(propname, "");
		String ps = File.pathSeparator;
		int ldlen = ldpath.length();
		int i, j, n;
		// Count the separators in the path
		i = ldpath.indexOf(ps);
		n = 0;
		while (i >= 0) {
			n++;
			i = ldpath.indexOf(ps, i + 1);
		}

		// allocate the array of paths - n :'s = n + 1 path elements
		String[] paths = new String[n + 1];

		// Fill the array with paths from the ldpath
		n = i = 0;
		j = ldpath.indexOf(ps);
		while (j >= 0) {
			if (j - i > 0) {
				paths[n++] = ldpath.substring(i, j);
			}
			else if (j - i == 0) {
				paths[n++] = ".";
			}
			i = j + 1;
			j = ldpath.indexOf(ps, i);
		}
		// The text after the last separator, or the whole value if there is none, fills the final
		// slot.
		paths[n] = ldpath.substring(i, ldlen);
		return paths;
	}

	/**
	 * When called from a static block, this RuntimeException surfaces as
	 * ExceptionInInitializerError for the calling class.
	 */
	public static void CheckLibrary() {
		if (!nativeLibraryLoaded) {
			throw new RuntimeException(errorMessage);
		}
	}
}
