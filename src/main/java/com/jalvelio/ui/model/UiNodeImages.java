package com.jalvelio.ui.model;

import com.jalvelio.ui.images.UiImage;

/**
 * Images for entries that have children; these also show a logical error.
 */
public abstract class UiNodeImages extends EntryImages {

	public abstract UiImage logical();
}
