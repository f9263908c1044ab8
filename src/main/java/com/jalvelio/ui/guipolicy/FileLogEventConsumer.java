package com.jalvelio.ui.guipolicy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.function.Consumer;

/**
 * Appends policy log events, each with its time, to a file. A write that fails goes to standard
 * error instead.
 */
class FileLogEventConsumer implements Consumer<String> {

	private final Path file;

	FileLogEventConsumer(Path file) {
		this.file = file;
	}

	@Override
	public synchronized void accept(String event) {
		String line = Instant.now() + " " + event + System.lineSeparator();
		try {
			Files.write(file, line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException ex) {
			System.err.println("Could not write " + file + ": " + ex.getMessage() + ": " + event);
		}
	}
}
