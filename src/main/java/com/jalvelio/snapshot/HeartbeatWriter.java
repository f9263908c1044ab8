/*
 * Callback contract whose one method writes a heartbeat entry.
 */
package com.jalvelio.snapshot;

import java.io.IOException;

public interface HeartbeatWriter {

	void writeHeartbeatEntry() throws IOException;
}
