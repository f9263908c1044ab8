/*
 * Passes each line to two consumers in turn, so one output stream can feed two targets.
 */
package com.jalvelio.orarman.interop;

import java.io.IOException;

import org.codehaus.plexus.util.cli.StreamConsumer;

class TeeStreamConsumer implements StreamConsumer {

	private final StreamConsumer consumer1;
	private final StreamConsumer consumer2;

	TeeStreamConsumer(StreamConsumer consumer1, StreamConsumer consumer2) {
		this.consumer1 = consumer1;
		this.consumer2 = consumer2;
	}

	@Override
	public void consumeLine(String line) throws IOException {
		// If the first consumer throws, the second never sees that line.
		consumer1.consumeLine(line);
		consumer2.consumeLine(line);
	}
}
