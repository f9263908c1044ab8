package com.jalvelio.ui.model;

import com.jalvelio.ui.images.UiImage;

/**
 * Without a rule of its own an entry shows its plain image in every state. The entry images are
 * read on each call, so they may be handed over before they are fully built.
 */
public class NoneSourceImages implements SourceImages {

	private final EntryImages images;

	public NoneSourceImages(EntryImages images) {
		this.images = images;
	}

	@Override
	public UiImage included() {
		return images.none();
	}

	@Override
	public UiImage includedChildExcluded() {
		return images.none();
	}

	@Override
	public UiImage excluded() {
		return images.none();
	}

	@Override
	public UiImage filterIncluded() {
		return images.none();
	}

	@Override
	public UiImage filterIncludedChildExcluded() {
		return images.none();
	}

	@Override
	public UiImage filterExcluded() {
		return images.none();
	}

	@Override
	public UiImage globalExcluded() {
		return images.none();
	}
}
