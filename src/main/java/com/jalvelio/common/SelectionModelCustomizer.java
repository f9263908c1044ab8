/*
 * A callback that edits a layered selection model through its editor. empty() gives a callback
 * that does nothing.
 */
package com.jalvelio.common;

import com.jalvelio.selection.LayeredSelectionModelEditor;

public interface SelectionModelCustomizer {

	void apply(LayeredSelectionModelEditor layeredSelectionModelEditor);

	/**
	 * Returns a default for callers that need a customizer but have no edits to make.
	 */
	static SelectionModelCustomizer empty() {
		return layeredSelectionModelEditor -> {};
	}
}
