/*
 * Mirrors writes, seeks and truncation onto a second, non-critical channel, while reads, position
 * and size come only from the critical one. Errors from the critical channel propagate. An
 * IOException on the non-critical side is logged at debug level, and that channel is closed and
 * dropped. From then on, a new EmptySeekableByteChannel is returned in its place. If no critical
 * channel was given, the non-critical one acts as critical and is not mirrored to itself.
 */
package com.jalvelio.common.channel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeekableByteSplitChannel implements SeekableByteChannel {

	private final Logger LOGGER = LoggerFactory.getLogger(SeekableByteSplitChannel.class);

	private SeekableByteChannel criticalChannel;
	private SeekableByteChannel nonCriticalChannel;

	public SeekableByteSplitChannel(SeekableByteChannel criticalChannel, SeekableByteChannel nonCriticalChannel) {
		this.criticalChannel = criticalChannel;
		this.nonCriticalChannel = nonCriticalChannel;
	}

	@Override
	public int read(ByteBuffer dst) throws IOException {
		final int read = getCriticalChannel().read(dst);
		
		try {
			// Moves the mirror to the critical channel's new position, since the mirror does not
			// take part in the read.
			getNonCriticalChannel().position(getCriticalChannel().position());
        } catch (IOException ex) {
			channelFailure("Could not set position of non critical channels after read");
		}
		
		return read;
	}

	@Override
	public int write(ByteBuffer src) throws IOException {
		final int start = src.position();
		// The duplicate keeps the original start position, and limiting it to start plus the count
		// written mirrors only the bytes the critical channel accepted. With position 10 and 6
		// bytes written, the mirror gets bytes 10 to 15 and src ends at 16.
		final ByteBuffer copy = src.duplicate();
		final int len = getCriticalChannel().write(src);
		copy.limit(start + len);

		try {
			getNonCriticalChannel().write(copy);
		} catch (IOException ex) {
			channelFailure("Could not write to non critical channels");
		}

		src.position(start + len);

		return len;
	}

	@Override
	public long position() throws IOException {
		return getCriticalChannel().position();
	}

	@Override
	public SeekableByteChannel position(long newPosition) throws IOException {
		getCriticalChannel().position(newPosition);

		try {
			getNonCriticalChannel().position(newPosition);
		} catch (IOException ex) {
			channelFailure("Could not set new position of non critical channels");
		}

		return this;
	}

	@Override
	public long size() throws IOException {
		return getCriticalChannel().size();
	}

	@Override
	public SeekableByteChannel truncate(long size) throws IOException {
		getCriticalChannel().truncate(size);

		try {
			getNonCriticalChannel().truncate(size);
		} catch (IOException ex) {
			channelFailure("Could not truncate non critical channels");
		}

		return this;
	}

	@Override
	public boolean isOpen() {
		return getCriticalChannel().isOpen();
	}

	@Override
	public void close() throws IOException {
		try {
			// The non-critical channel closes first and its failure is only logged. The critical
			// close therefore always runs, and its exception reaches the caller.
			getNonCriticalChannel().close();
		} catch (IOException e) {
			LOGGER.debug("Could not close non critical channels");
		}

		getCriticalChannel().close();
	}

	private void channelFailure(String msg) {
		LOGGER.debug(msg);
		closeNonCriticalChannel();
		nonCriticalChannel = null;
	}
	
	private void closeNonCriticalChannel() {
		if (nonCriticalChannel != null) {
			try {
				nonCriticalChannel.close();
			} catch (IOException e) {
				LOGGER.debug("Could not close non critical channels");
			}
		}
	}

	private SeekableByteChannel getCriticalChannel() {
		if (criticalChannel != null) {
			return criticalChannel;
		}

		if (nonCriticalChannel != null) {
			return nonCriticalChannel;
		}

		return new ExceptionThrowingSeekableByteChannel();
	}

	private SeekableByteChannel getNonCriticalChannel() {
		if (criticalChannel == null || nonCriticalChannel == null) {
			return new EmptySeekableByteChannel();
		}

		return nonCriticalChannel;
	}
}
