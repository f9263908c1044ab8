package com.jalvelio.ui.guipolicy;

import java.util.function.Consumer;

/**
 * Writes policy log events to standard error.
 */
class StderrLogEventConsumer implements Consumer<String> {

	@Override
	public void accept(String event) {
		System.err.println(event);
	}
}
