/*
 * Log-view event tagged "Rollup", passing the time and activation flag to ViewLogEvent.
 */
package com.jalvelio.ui.rollup.progress;

import com.jalvelio.ui.log.ViewLogEvent;

public class RollupViewLogEvent extends ViewLogEvent {
	public RollupViewLogEvent(final long time, final boolean activationRequested) {
		super("Rollup", time, activationRequested);
	}
}
