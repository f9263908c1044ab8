/*
 * Callbacks for the user's rollup progress actions: done, hide, cancel, view logs.
 */
package com.jalvelio.ui.rollup.progress;

interface RollupProgressUserFeedback {

	void done();

	void hide();

	void cancelTask();

	void viewLogs();

}
