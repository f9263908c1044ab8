package com.jalvelio.selection.configure;

import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.selection.LayeredSelectionModelEditor;

/**
 * Used to configure selection models generically.
 * 
 */
public interface SelectionModelConfigurator {

	/** Adds nothing, for a set that has no such content. */
	SelectionModelConfigurator NONE = (editor, handler) -> { };

	/**
	 * Implementors of this method should add all configurations required onto
	 * the provided {@link LayeredSelectionModelEditor}. Also, any configuration
	 * issues, if any, should be passed on to the provided IssueHandler. In case
	 * of exception, the editor should be rolled back by the implementors of
	 * this method.
	 */
	void configure(LayeredSelectionModelEditor editor, IssueHandler handler);

}
