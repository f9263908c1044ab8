/*
 * Unchecked wrapper for an IOException raised while opening or reading a jar. It keeps the
 * IOException as its cause and names the jar by absolute path.
 */
package com.jalvelio.common.app;

import com.jalvelio.common.StringResource;

import java.io.File;
import java.io.IOException;

class CouldNotLoadApplicationInfoException extends RuntimeException {

	CouldNotLoadApplicationInfoException(StringResource strRes, File jar, IOException cause) {
		super(strRes.format("application.manifest.could.not.load", jar.getAbsolutePath()), cause);
	}
}
