/*
 * An unchecked error naming a required manifest key that is absent. The jar appears as the path
 * string the caller gave, not made absolute.
 */
package com.jalvelio.common.app;

import com.jalvelio.common.StringResource;

class MissingApplicationAttributeException extends RuntimeException {

	MissingApplicationAttributeException(StringResource strRes, String jar, String attributeName) {
		super(strRes.format("application.manifest.missing.attribute", jar, attributeName));
	}
}
