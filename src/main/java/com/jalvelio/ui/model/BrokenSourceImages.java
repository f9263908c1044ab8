package com.jalvelio.ui.model;

import com.jalvelio.ui.images.UiImage;

/**
 * For a source that cannot put an entry in a state: every state shows the broken image.
 * Subclasses override the states the source supports.
 */
public class BrokenSourceImages implements SourceImages {

	@Override
	public UiImage included() {
		return UiImage.BROKEN;
	}

	@Override
	public UiImage includedChildExcluded() {
		return UiImage.BROKEN;
	}

	@Override
	public UiImage excluded() {
		return UiImage.BROKEN;
	}

	@Override
	public UiImage filterIncluded() {
		return UiImage.BROKEN;
	}

	@Override
	public UiImage filterIncludedChildExcluded() {
		return UiImage.BROKEN;
	}

	@Override
	public UiImage filterExcluded() {
		return UiImage.BROKEN;
	}

	@Override
	public UiImage globalExcluded() {
		return UiImage.BROKEN;
	}
}
