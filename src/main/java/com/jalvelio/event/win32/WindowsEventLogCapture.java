/*
 * Declares a closeable capture contract with start and end tracking hooks, plus a DISABLED
 * instance whose four methods do nothing.
 */
package com.jalvelio.event.win32;

public interface WindowsEventLogCapture extends AutoCloseable {
	/**
	 * Each override has an empty body, so calls through this shared instance have no effect.
	 */
	final WindowsEventLogCapture DISABLED = new WindowsEventLogCapture() {
		@Override public void capture() {
		}

		@Override public void startTrack() {
		}

		@Override public void endTrack() {
		}

		@Override public void close() {
		}
	};

	void startTrack();

	void endTrack();

	void capture();

	@Override
	void close();
}
