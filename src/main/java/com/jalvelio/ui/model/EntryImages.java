/*
 * Picks the UiImage for a resolved TreeUiRule.Result. Entries with no rule, or with only an
 * included child, get fixed images. Source-decided entries get one of seven images from the
 * SourceImages set that the subclass returns for the deciding Source.
 */
package com.jalvelio.ui.model;

import com.jalvelio.ui.images.UiImage;

public abstract class EntryImages {

	public abstract UiImage none();

	public abstract UiImage childIncluded();

	public abstract SourceImages source(TreeUiRule.Source source);

	public UiImage getImage(TreeUiRule.Result result) {
		switch (result.getState()) {
		case NONE:
			return none();
		case CHILD_INCLUDED:
			return childIncluded();
		case SOURCE:
			SourceImages images = source(result.getSource());
			switch (result.getSourceState()) {
			case INCLUDED:
				return images.included();
			case INCLUDED_CHILD_EXCLUDED:
				return images.includedChildExcluded();
			case EXCLUDED:
				return images.excluded();
			case FILTER_INCLUDED:
				return images.filterIncluded();
			case FILTER_INCLUDED_CHILD_EXCLUDED:
				return images.filterIncludedChildExcluded();
			case FILTER_EXCLUDED:
				return images.filterExcluded();
			case GLOBAL_EXCLUDED:
				return images.globalExcluded();
			default:
				// Both switches throw IllegalStateException for a state they do not map, so each
				// new enum constant needs a case here.
				throw new IllegalStateException("unknown result source state: " + result.getSourceState());
			}
		default:
			throw new IllegalStateException("unknown result state: " + result.getState());
		}
	}
}
