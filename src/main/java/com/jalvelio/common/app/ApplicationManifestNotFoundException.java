/*
 * An unchecked error for a jar without a manifest. Its localized message names the jar by absolute
 * path.
 */
package com.jalvelio.common.app;

import com.jalvelio.common.StringResource;

import java.io.File;

class ApplicationManifestNotFoundException extends RuntimeException {

	ApplicationManifestNotFoundException(StringResource strRes, File jar) {
		super(strRes.format("application.manifest.not.found", jar.getAbsolutePath()));
	}
}
