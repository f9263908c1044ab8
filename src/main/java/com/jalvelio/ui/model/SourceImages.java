/*
 * Supplies one image for each of the seven SourceState values, with one set per rule source.
 */
package com.jalvelio.ui.model;

import com.jalvelio.ui.images.UiImage;

public interface SourceImages {

	UiImage included();

	UiImage includedChildExcluded();

	UiImage excluded();

	UiImage filterIncluded();

	UiImage filterIncludedChildExcluded();

	UiImage filterExcluded();

	UiImage globalExcluded();
}
