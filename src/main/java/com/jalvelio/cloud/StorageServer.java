/*
 * Groups an account with its AccountServer and StorageServer clients, error manager and strings,
 * and hands out managers built on them. getUpdates queries the StorageServer directly.
 * getTransportKey tries the StorageServer and then the AccountServer, and getAnalysisManager
 * passes both clients on so analysis uploads can fall back in the same way. Every manager getter
 * builds a new instance per call.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;

import java.io.IOException;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageServer {
	private static final Logger LOGGER = LoggerFactory.getLogger(StorageServer.class);

	private final Account account;
	private final StoragePlatformClient accountServerClient;
	private final StoragePlatformClient storageServerClient;
	private final ErrorManager errorManager;
	private final StringResource strRes;

	StorageServer(
			final Account account,
			final StoragePlatformClient accountServerClient,
			final StoragePlatformClient storageServerClient,
			final ErrorManager errorManager,
			final StringResource strRes) {
		this.account = account;
		this.accountServerClient = accountServerClient;
		this.storageServerClient = storageServerClient;
		this.errorManager = errorManager;
		this.strRes = strRes;
	}

	public Account getAccount() {
		return this.account;
	}

	public StoragePlatformClient getStorageServerClient() {
		return this.storageServerClient;
	}

	/**
	 * Only status 200 is parsed into an UpdateList. Any other status goes to errorManager.resolve,
	 * and the exception it returns is thrown. Failures while sending propagate from send
	 * unchanged.
	 */
	public UpdateList getUpdates(final AccountCredentials credentials) throws IOException, StoragePlatformException {
		final Request request = this.storageServerClient.GET("/client/account/updates",
				credentials)
				.headers(h -> h.put(HttpHeader.ACCEPT, "application/json"));

		final ContentResponse response = this.storageServerClient.send(this.errorManager, request);
		final int status = response.getStatus();
		switch (status) {
		case 200:
			return this.storageServerClient.parseJsonEntity(response, UpdateList.class);

		default:
			break;
		}

		throw this.errorManager.resolve(status, response);
	}

	public DownloadManager getDownloadManager() {
		return new DownloadManager(
				this.storageServerClient,
				this.errorManager);
	}

	/**
	 * Bound to the StorageServer client only; getTransportKey builds its own AccountServer-bound
	 * instance for the fallback.
	 */
	public BackupsManager getBackupsManager() {
		return new BackupsManager(
				this.storageServerClient,
				this.errorManager,
				this.strRes);
	}

	/**
	 * Fetches the transport key from the StorageServer, falling back to the
	 * AccountServer. If both fail, the StorageServer error is thrown.
	 */
	public byte[] getTransportKey(
			final AccountCredentials credentials,
			final long backupDateInSeconds,
			final RetryManager retryManager,
			final CancellationToken cancellationToken) throws IOException, StoragePlatformException {

		try {
			LOGGER.debug("Getting transport key from SS");
			final BackupsManager backupsManager = this.getBackupsManager();
			// The same retryManager and cancellationToken are reused for the AccountServer attempt
			// below.
			return backupsManager.getTransportKey(credentials, backupDateInSeconds, retryManager, cancellationToken,
					"could.not.get.transport.key.from.storageserver.0");

		} catch (final IOException | StoragePlatformException ssEx) {
			try {
				LOGGER.debug("Getting transport key from AS");
				final BackupsManager backupsManager = new BackupsManager(
						this.accountServerClient,
						this.errorManager,
						this.strRes);

				return backupsManager.getTransportKey(credentials,
						backupDateInSeconds,
						retryManager,
						cancellationToken,
						"could.not.get.transport.key.from.accountserver.0");

			} catch (final IOException | StoragePlatformException asEx) {
				// The AccountServer failure is only logged at debug level; the StorageServer
				// exception is rethrown, so callers see why the primary server failed.
				LOGGER.debug("Could not get transport key from AS", asEx);
				throw ssEx;
			}
		}
	}

	/**
	 * Both clients are passed on so that StoragePlatformAnalysisManager can do its own
	 * StorageServer-then-AccountServer fallback.
	 */
	public AnalysisManager getAnalysisManager() {
		final StoragePlatformAnalysisManager storagePlatformAnalysisManager = new StoragePlatformAnalysisManager(
			this.strRes,
			this.errorManager,
			this.accountServerClient,
			this.storageServerClient);
		return new AnalysisManager(
			this.strRes,
			storagePlatformAnalysisManager);
	}
}
