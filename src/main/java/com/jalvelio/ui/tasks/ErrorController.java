package com.jalvelio.ui.tasks;

/**
 * UI logic for errors raised by the {@link TasksController}.
 */
public interface ErrorController {

	/**
	 * Checked by TasksController before activate and deactivate, so each is called only on a
	 * change of state.
	 */
	boolean isActive();

	/**
	 * Signals, error is resolved.
	 */
	void deactivate();

	/**
	 * Signals, there is a problem.
	 *
	 * @param ex
	 *            the reason
	 */
	void activate(Exception ex);

}
