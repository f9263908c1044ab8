/*
 * Parses the binary reply to a backup payload upload as it arrives in chunks, as a stream of
 * one-byte codes each followed by a fixed-size argument or by the rest of the body. A state
 * machine carries a partly read argument across onContent calls: position codes free sent buffers
 * in the shared view and report progress, stop codes publish an item id to the caller, and cancel
 * or abort codes trip the shared tokens. onComplete then reads the recorded outcome, closes the
 * shared connection flag on any failure, and releases the latch that awaitSuccess waits on.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TimeoutTimer;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jetty.client.Response;
import org.eclipse.jetty.client.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the backup payload response stream, which is a sequence of one-byte instruction codes, some followed by
 * their arguments.
 */
class BackupPayloadResponseListener implements Response.Listener {
	private static final Logger LOGGER = LoggerFactory.getLogger(BackupPayloadResponseListener.class);
	private static final byte POSITION = 0;
	private static final byte IMPORTED = 1;
	private static final byte ERROR = 2;
	private static final byte STOP = 3;
	private static final byte CANCEL = 4;
	private static final byte ABORT = 5;
	private enum State {
		CODE, POSITION, IMPORTED, ERROR, CANCEL, STOP
	}
	/**
	 * The three outcome markers are checked with == rather than by content, so each must stay a
	 * distinct array object even though all are empty.
	 */
	private static byte[] PENDING = new byte[0];
	private static byte[] SUCCESS = new byte[0];
	private static byte[] CANCELLED = new byte[0];
	private final StoragePlatformClient client;
	private final String payloadName;
	private final TimeoutTimer idleTimer;
	private final AtomicBoolean connectionOpen;
	private final AtomicBoolean success = new AtomicBoolean();
	private final BackupVirtualPayloadStreamView view;
	private final RetryTracker retryTracker;
	private final AtomicInteger stopItemId;
	private final CancellationToken cancellationToken;
	private final AbortionToken abortionToken;
	private final StringResource strRes;
	private final ErrorManager errorManager;
	/**
	 * Counted down exactly once, in onComplete's finally block, so awaitSuccess wakes even if
	 * handling the outcome throws.
	 */
	private final CountDownLatch latch = new CountDownLatch(1);
	private final AtomicReference<byte[]> result = new AtomicReference<>(PENDING);
	private final AtomicLong responseLength = new AtomicLong();
	/**
	 * Holds an 8-byte big-endian position that may arrive split across chunks; stopBuffer does the
	 * same for a 4-byte item id.
	 */
	private final ByteBuffer positionBuffer = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN);
	private final ByteBuffer stopBuffer = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN);
	/**
	 * Persists between onContent calls, so a chunk that ends mid-argument resumes in the same
	 * state on the next chunk.
	 */
	private final AtomicReference<State> state = new AtomicReference<>(State.CODE);
	private final ProgressCallback progressCallback;

	BackupPayloadResponseListener(StoragePlatformClient client, String payloadName, TimeoutTimer idleTimer, AtomicBoolean connectionOpen, BackupVirtualPayloadStreamView view, RetryTracker retryTracker, AtomicInteger stopItemId,
			CancellationToken cancellationToken, AbortionToken abortionToken
			, StringResource strRes, ProgressCallback progressCallback, ErrorManager errorManager
	) {
		Preconditions.checkNotNull(strRes, "strRes");
		this.client = client;
		this.payloadName = payloadName;
		this.idleTimer = idleTimer;
		this.connectionOpen = connectionOpen;
		this.view = view;
		this.retryTracker = retryTracker;
		this.stopItemId = stopItemId;
		this.cancellationToken = cancellationToken;
		this.abortionToken = abortionToken;
		this.strRes = strRes;
		this.progressCallback = progressCallback;
		this.errorManager = errorManager;
	}

	/**
	 * Returns false on timeout and also when the response finished without an IMPORTED code.
	 */
	public boolean awaitSuccess(long timeout, TimeUnit unit) throws InterruptedException {
		return latch.await(timeout, unit) && success.get();
	}

	/**
	 * Copies as many bytes as both buffers allow into the target's backing array: with 3 bytes
	 * left in content and 8 needed, it copies 3 and leaves the target at position 3 for the next
	 * chunk to finish.
	 */
	private void fillBuffer(ByteBuffer content, ByteBuffer target) {
		int copy = Math.min(content.remaining(), target.remaining());
		int offset = target.position();
		content.get(target.array(), offset, copy);
		target.position(offset + copy);
	}

	@Override
	public void onContent(Response response, ByteBuffer content) {
		// Snapshot taken before this chunk is parsed; the ERROR branch uses it to decide whether
		// to append to error bytes kept from earlier chunks.
		byte[] data = result.get();
		responseLength.addAndGet(content.remaining());
		// Any received data counts as activity and restarts the idle timeout.
		idleTimer.reset();
		while (content.hasRemaining()) {
			switch (state.get()) {
			case CODE:
				byte code = content.get();
				switch (code) {
				case POSITION:
					state.set(State.POSITION);
					break;
				case IMPORTED:
					// After IMPORTED the stream must end; any further byte throws in the IMPORTED
					// state.
					result.set(SUCCESS);
					state.set(State.IMPORTED);
					break;
				case ERROR:
					// Everything after an ERROR code is the error body, collected here and parsed
					// as an ErrorList in onComplete.
					state.set(State.ERROR);
					result.set(new byte[0]);
					break;
				case STOP:
					state.set(State.STOP);
					break;
				case CANCEL:
					state.set(State.CANCEL);
					result.set(CANCELLED);
					cancellationToken.cancel(CancellationSource.STORAGE_PLATFORM);
					break;
				// Handled like ERROR for the body, but also flags the abortion token so onComplete
				// records the parsed error as the abort reason.
				case ABORT:
					state.set(State.ERROR);
					result.set(new byte[0]);
					abortionToken.abort();
					break;
				default:
					throw new IllegalStateException("unknown backup payload response type: " + code);
				}
				break;
			case POSITION:
				fillBuffer(content, positionBuffer);
				if (!positionBuffer.hasRemaining()) {
					positionBuffer.flip();
					long position = positionBuffer.getLong();
					positionBuffer.clear();
					// Frees view buffers up to the acknowledged position; the retry count resets
					// only when at least one buffer was freed, so repeated acknowledgements of the
					// same position do not count as progress.
					int released = view.release(position);
					if (released > 0) {
						retryTracker.reset();
					}
					progressCallback.progress(position);
					LOGGER.debug("Releasing backup payload position {}, {} buffers for index {}", position, released, payloadName);
					state.set(State.CODE);
				}
				break;
			case STOP:
				fillBuffer(content, stopBuffer);
				if (!stopBuffer.hasRemaining()) {
					stopBuffer.flip();
					int itemId = stopBuffer.getInt();
					stopBuffer.clear();
					LOGGER.debug("Backup payload response content instruction processed to stop sending item {} for index {}", itemId, payloadName);
					// Published through the shared counter so the writer can stop sending that
					// item.
					stopItemId.set(itemId);
					state.set(State.CODE);
				}
				break;
			case IMPORTED:
				throw new IllegalStateException("Backup payload response content received after IMPORTED for index " + payloadName);
			case CANCEL:
				throw new IllegalStateException("Backup payload response content received after CANCEL for index " + payloadName);
			case ERROR:
				// Within the chunk that carried the ERROR code the snapshot is still PENDING, so a
				// new array is made; later chunks append. The branch consumes all remaining
				// content, so the loop ends.
				if (data != PENDING) {
					int remaining = content.remaining();
					byte[] bytes = Arrays.copyOf(data, data.length + remaining);
					content.get(bytes, data.length, remaining);
					result.set(bytes);
				} else {
					int remaining = content.remaining();
					byte[] bytes = new byte[remaining];
					content.get(bytes);
					result.set(bytes);
				}
				break;
			default:
				throw new IllegalStateException("unknown backup payload response state: " + state);
			}
		}
	}

	@Override
	public void onComplete(Result result) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Backup payload response for index {} received {} bytes", payloadName, responseLength.get());
		}
		try {
			byte[] data = this.result.get();
			if (data == SUCCESS) {
				LOGGER.debug(strRes.getString("backup.payload.upload.request.succeeded.for.index"), payloadName);
				success.set(true);
				// On success, progress is reported at the view's head position.
				progressCallback.progress(view.getHeadPosition());
			} else if (data == CANCELLED) {
				LOGGER.info(strRes.getString("backup.cancelled.remotely.for.index"), payloadName);
			} else if (result.getResponse().getStatus() == 423) {
				LOGGER.warn(strRes.getString("failed.to.send.backup.payload.for.index.the.backup.account.is.locked.on.the.storage.platform"), payloadName);
				connectionOpen.set(false);
			} else if (data == PENDING) {
				LOGGER.warn(strRes.getString("backup.payload.response.for.index.terminated.unexpectedly"), payloadName);
				if (LOGGER.isDebugEnabled()) {
					if (result.isSucceeded()) {
						LOGGER.debug("Backup payload response for index {} succeeded: status {}, reason {}", payloadName, result.getResponse().getStatus(), result.getResponse().getReason());
					} else {
						LOGGER.debug("Backup payload response for index {} failed", payloadName, result.getFailure());
					}
				}
				connectionOpen.set(false);
			} else {
				try {
					ErrorList errorList = client.parseJsonEntity(data, ErrorList.class);
					StoragePlatformException storagePlatformException = errorManager.resolve(result.getResponse().getStatus(), errorList);
					if (abortionToken.isAborted()) {
						// An abort turns the resolved platform error into the abort reason and
						// cancels the whole operation with the SYSTEM source.
						abortionToken.setReason(storagePlatformException);
						cancellationToken.cancel(CancellationSource.SYSTEM);
					} else {
						LOGGER.warn(strRes.getString("failed.to.send.backup.payload.for.index.due.to.an.error.on.the.storage.platform"), payloadName, storagePlatformException);
					}
				} catch (IOException ex) {
					LOGGER.warn(strRes.getString("failed.to.send.backup.payload.for.index.due.to.an.error.on.the.storage.platform"), payloadName, ex);
				} finally {
					// Any error body, parseable or not, marks the connection closed.
					connectionOpen.set(false);
				}
			}
		} finally {
			latch.countDown();
		}
	}
}
