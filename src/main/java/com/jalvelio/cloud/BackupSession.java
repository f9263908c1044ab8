/*
 * Builds and sends the HTTP calls of one backup within a storage platform session: the streamed
 * payload upload, layout and index uploads with retries, the payload status query, the
 * missing-files lookup and the session settings update. Upload URLs start at the session location
 * followed by backupDateText and always carry the session id as a query parameter. Payload indices
 * are zero-based in Java and one-based on the wire. The payload upload is built from a buffered
 * view, a connection and a dialog that share one idle timer, and the caller receives only the
 * dialog as an OutputStream.
 */
package com.jalvelio.cloud;

import com.jalvelio.dto.throttle.Throttle;
import com.talrotro.telemetry.TelemetrySession;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.PossibleNullPointerDereferenceException;
import com.jalvelio.common.RangeList;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TimeoutTimer;
import com.jalvelio.common.file.FileService;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.BytesRequestContent;
import org.eclipse.jetty.client.InputStreamRequestContent;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpHeaderValue;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;

public class BackupSession extends SessionClosable {
	private static final String INDEX_EXT = ".index";
	/**
	 * Path segment inserted after the session location in the payload, layout, index and status
	 * URLs.
	 */
	private final String backupDateText;
	private final FileService fileService;
	private final MissingFilesManager missingFilesManager;
	/**
	 * The session's network throttle state, read and changed by the task and the web API.
	 */
	private final Throttle throttle = new Throttle();

	public BackupSession(StoragePlatformClient client, ErrorManager errorManager, RetryManager retryManager, AccountCredentials credentials, Session session, String backupDateText, @Nonnull StringResource strRes) {
		this(client, errorManager, retryManager, credentials, session, backupDateText, strRes, FileService.INSTANCE);
	}

	public BackupSession(StoragePlatformClient client, ErrorManager errorManager, RetryManager retryManager, AccountCredentials credentials, Session session, String backupDateText, @Nonnull StringResource strRes, @Nonnull FileService fileService) {
		super(client, errorManager, retryManager, credentials, session, strRes);
		this.backupDateText = backupDateText;
		this.fileService = fileService;
		this.missingFilesManager = new MissingFilesManager(client, errorManager, strRes);
	}

	/**
	 * Builds for example
	 * "<location><date>/<mountId>/files?session=S&smallFileThreshold=T&payloadIndex=1&payloadCount=3"
	 * for index 0; with a status present, itemId, itemPosition and payloadPosition are appended so
	 * the server resumes from that point. Accept asks for the binary instruction stream the
	 * response listener parses.
	 */
	protected Request createPayloadOutputRequest(int payloadIndex, int payloadCount, UUID mountId, long connectionPoolSize, long smallFileThreshold, Optional<BackupPayloadStatus> statusOptional) {
		StringBuilder path = new StringBuilder()
				.append(getSessionLocation()).append(backupDateText).append('/').append(mountId.toString()).append("/files?session=").append(session.getId());
		path.append("&smallFileThreshold=").append(Long.toString(smallFileThreshold));
		path.append("&payloadIndex=").append(payloadIndex + 1);
		path.append("&payloadCount=").append(payloadCount);
		if (statusOptional.isPresent()) {
			BackupPayloadStatus status = statusOptional.get();
			path.append("&itemId=").append(status.getItemId());
			path.append("&itemPosition=").append(status.getItemPosition());
			path.append("&payloadPosition=").append(status.getPayloadPosition());
		}
		return client.bareRequest("PATCH", path.toString())
				.headers(h -> h.put(HttpHeader.ACCEPT, "application/octet-stream"))
				.headers(h -> h.put(HttpHeader.EXPECT, HttpHeaderValue.CONTINUE.asString()))
				.headers(h -> h.put("PoolSize", Long.toString(connectionPoolSize)));
	}

	public OutputStream openPayloadOutput(String payloadName, int payloadIndex, int payloadCount, UUID mountId, long connectionPoolSize, long smallFileThreshold, RetryManager retryManager, TimeoutTimer heartbeatTimer, CancellationToken cancellationToken,
			AbortionToken abortionToken, AtomicInteger stopItemId,
			ProgressCallback progress
	) throws IOException, StoragePlatformException {
		int bufferSize = 64 * 1024;
		// One 64 KiB buffer per 64 KiB of pool size, and never fewer than 2: a 1 MiB pool gives 16
		// buffers, while a 100000-byte pool gives 1, raised to 2.
		int bufferCount = Math.max((int) (connectionPoolSize / bufferSize), 2);
		BackupVirtualPayloadStreamView view = new BackupVirtualPayloadStreamView(bufferSize, bufferCount);
		TimeoutTimer idleTimer = new TimeoutTimer(client.getConnectionTimeout());
		// The size is computed in long, so 16 × 65536 is passed as 1048576 without int overflow;
		// the same idleTimer goes to both connection and dialog.
		BackupPayloadConnection connection = new BackupPayloadConnection(client, this, strRes, payloadName, payloadIndex, payloadCount, mountId, (long) bufferSize * bufferCount, smallFileThreshold, idleTimer, heartbeatTimer, retryManager, cancellationToken, abortionToken, view,
				stopItemId, progress, errorManager);
		return new BackupPayloadDialog(mountId, idleTimer, heartbeatTimer, cancellationToken, view, connection, strRes);
	}

	public void sendLayout(final byte[] layoutData, RetryManager retryManager, CancellationToken cancellationToken) throws IOException, StoragePlatformException {
		String uri = getSessionLocation() + backupDateText + "/layout?session=" + session.getId();
		// The request is built inside a function handed to the retry helper along with the
		// expected status 200, instead of being sent directly.
		SendRequestFunction requestFn = () -> client.bareRequest(HttpMethod.PUT, uri)
				.body(new BytesRequestContent(layoutData));
		RequestUtils.sendRequestWithRetries(requestFn, 200, retryManager, errorManager, cancellationToken, strRes,
				"could.not.send.layout.file.to.storageserver.on.0", client.getHost());
	}

	public void sendIndex(final Path indexPath, int payloadIndex, int payloadCount, RetryManager retryManager, CancellationToken cancellationToken) throws IOException, StoragePlatformException {
		StringBuilder uri = new StringBuilder();
		Path indexPathFileName = indexPath.getFileName();
		// getFileName returns null for a path with no name element, such as a root, so that case
		// is rejected before use.
		if (indexPathFileName == null) {
			throw new PossibleNullPointerDereferenceException("indexPathFileName");
		}
		String filename = indexPathFileName.toString();
		Preconditions.checkArgument(filename.endsWith(INDEX_EXT), "Index file name expected to end with %s", INDEX_EXT);
		// The index id is the file name without its extension: "abc.index" becomes "abc".
		String indexId = filename.substring(0, filename.length() - INDEX_EXT.length());
		uri.append(getSessionLocation()).append(backupDateText).append("/").append(indexId).append("?session=").append(session.getId());
		uri.append("&payloadIndex=").append(payloadIndex + 1);
		uri.append("&payloadCount=").append(payloadCount);
		SendRequestFunction requestFn = () -> {
			// The file is opened inside the function, so each call to it builds a request that
			// reads the file from its start.
			InputStreamRequestContent contentProvider = new StreamContentProvider(fileService.newInputStream(indexPath), fileService.size(indexPath));
			return client.bareRequest(HttpMethod.PUT, uri.toString()).body(contentProvider);
		};
		RequestUtils.sendRequestWithRetries(requestFn, 200, retryManager, errorManager, cancellationToken, strRes,
				"could.not.send.index.to.storageserver.on.0", client.getHost());
	}

	private Request createStatusRequest(UUID mountId) {
		String path = getSessionLocation() + backupDateText + "/" + mountId.toString() + "/status?session=" + session.getId();
		Request request = client.bareRequest("GET", path);
		request.headers(h -> h.put(HttpHeader.ACCEPT, "application/json"));
		return request;
	}

	/**
	 * Only 200 yields a parsed status; any other code is turned into an exception by the error
	 * manager and thrown.
	 */
	BackupPayloadStatus getStatus(UUID mountId) throws IOException, StoragePlatformException {
		Request request = createStatusRequest(mountId);
		ContentResponse response = client.send(errorManager, request);
		int status = response.getStatus();
		if (status == HttpStatus.OK_200) {
			return client.parseJsonEntity(response, BackupPayloadStatus.class);
		}
		throw errorManager.resolve(status, response);
	}

	public RangeList getMissingFiles(long backupDateInSeconds, UUID indexId) throws IOException, StoragePlatformException {
		// Unlike the other URLs, this one uses the date formatted from the given seconds rather
		// than backupDateText.
		String uri = getSessionLocation() + formatBackupDate(backupDateInSeconds) + "/" + indexId + "/missing?session=" + session.getId();
		return missingFilesManager.getMissingFiles(uri, retryManager, null);
	}

	private static String formatBackupDate(long dateInSeconds) {
		// Formats epoch seconds as a UTC ISO-8601 timestamp: 0 gives "1970-01-01T00:00:00Z" and
		// 86400 gives "1970-01-02T00:00:00Z". A new formatter is made on each call.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateFormat.format(new Date(dateInSeconds * 1000));
	}

	public void sendSettings(BackupSessionSettings settings) throws IOException, StoragePlatformException {
		// Uses the credentialed PATCH builder rather than bareRequest and sends the settings as a
		// JSON body; both 200 and 204 count as success.
		String path = "/client/sessions/" + session.getId();
		Request request = client.PATCH(path, credentials).headers(h -> h.put(HttpHeader.ACCEPT, "application/json")).body(client.formatEntity(settings));
		ContentResponse response = client.send(errorManager, request);
		int status = response.getStatus();
		if ((status == HttpStatus.OK_200) || (status == HttpStatus.NO_CONTENT_204)) {
			return;
		}
		throw errorManager.resolve(status, response);
	}

	/**
	 * This client sends settings without telemetry.
	 */
	public void sendSettings(BackupSessionSettings settings, TelemetrySession telemetrySession) throws IOException, StoragePlatformException {
		sendSettings(settings);
	}

	public Throttle getThrottle() {
		return throttle;
	}

	@Override
	public String toString() {
		return "BackupSession[sessionId = " + session.getId() + "]";
	}
}
