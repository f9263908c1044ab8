/*
 * Sends an Analysis to the StorageServer client and, if that attempt throws IOException or
 * StoragePlatformException, sends it once more through the AccountServer client. submitAnalysis
 * never throws either checked exception: each failure is logged, and the AccountServer failure
 * also carries the StorageServer one. putAnalysis takes a request-building lambda from
 * getSendRequestFunction and passes it to RequestUtils.sendRequestWithRetries with 200 as the
 * expected status. From submitAnalysis, both attempts run with retries disabled and no
 * cancellation.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;

import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Submits backup analysis data to the StorageServer, falling back to the
 * AccountServer when the StorageServer cannot be reached.
 */
public class StoragePlatformAnalysisManager  {
	private static final Logger LOGGER = LoggerFactory.getLogger(StoragePlatformAnalysisManager.class);

	private final StringResource strRes;
	private final ErrorManager errorManager;
	private final StoragePlatformClient accountServerClient;
	private final StoragePlatformClient storageServerClient;

	public StoragePlatformAnalysisManager(
			final StringResource strRes,
			final ErrorManager errorManager,
			final StoragePlatformClient accountServerClient,
			final StoragePlatformClient storageServerClient) {
		this.strRes = strRes;
		this.errorManager = errorManager;
		this.accountServerClient = accountServerClient;
		this.storageServerClient = storageServerClient;
	}

	/**
	 * Delegates with doPost false, so the analysis goes out as a PUT.
	 */
	public void submitAnalysis(
			final AccountCredentials accountCredentials,
			final long backupDateInSeconds,
			final String type,
			final Analysis analysis) {
		submitAnalysis(accountCredentials, backupDateInSeconds, type, analysis, false);
	}

	/**
	 * With doPost the analysis is sent as a POST rather than a PUT.
	 */
	public void submitAnalysis(
			final AccountCredentials accountCredentials,
			final long backupDateInSeconds,
			final String type,
			final Analysis analysis,
			final boolean doPost) {
		try {
			LOGGER.debug("submitting " + type + " analysis to SS");
			this.putAnalysis(this.storageServerClient, accountCredentials, backupDateInSeconds,
					type, analysis, RetryManager.disabled(), CancellationToken.DISABLED,
					"could.not.send.0.analysis.to.storageserver.1", doPost);

		} catch (final IOException | StoragePlatformException ex) {
			// The key is picked from the client's proxy state: a proxy that is bypassed, a proxy
			// that is used, or no proxy. Host is passed as argument {0} and proxy as argument {1}.
			// With no proxy configured, getProxy yields an empty string, and the key's text does
			// not need it.
			final String key = this.strRes.getString(
					this.storageServerClient.isProxyConfigured() ?
							(this.storageServerClient.isProxyBypassed() ?
									"could.not.send.analysis.to.storageserver.0.bypassing.proxy" :
									"could.not.send.analysis.to.storageserver.0.1") :
							"could.not.send.analysis.to.storageserver.0");
			LOGGER.warn(MessageFormat.format(key,
					this.storageServerClient.getHost(),
					this.storageServerClient.getProxy()));

			// Reached only after the StorageServer attempt has failed, so every submission tries
			// the StorageServer first.
			LOGGER.info(this.strRes.getString("attempting.to.store.analysis.data.on.accountserver"));
			try {
				LOGGER.debug("submitting " + type + " analysis to AS");
				this.putAnalysis(this.accountServerClient, accountCredentials, backupDateInSeconds,
						type, analysis, RetryManager.disabled(), CancellationToken.DISABLED,
						"could.not.send.0.analysis.to.accountserver.1", doPost);

				LOGGER.info(this.strRes.getString("analysis.sent.to.accountserver"));

			} catch (final IOException | StoragePlatformException exe) {
				// Attaches the StorageServer failure to the AccountServer exception, so the single
				// error log below shows both causes.
				exe.addSuppressed(ex);
				final String msgKey = this.strRes.getString(
						this.accountServerClient.isProxyConfigured() ?
								(this.accountServerClient.isProxyBypassed() ?
										"could.not.send.analysis.to.accountserver.0.bypassing.proxy" :
										"could.not.send.analysis.to.accountserver.0.1") :
								"could.not.send.analysis.to.accountserver.0");
				// Nothing is rethrown, so the caller returns normally even when both servers
				// failed.
				LOGGER.error(MessageFormat.format(msgKey,
						this.accountServerClient.getHost(),
						this.accountServerClient.getProxy()), exe);
			}
		}
	}

	/**
	 * Multiplies seconds by 1000 because Date takes milliseconds. Formats in UTC with a literal
	 * 'T' and 'Z', giving an ISO-8601 instant with no fractional seconds. A new formatter is built
	 * on each call because SimpleDateFormat is not thread-safe.
	 */
	private String formatDate(final long startDateInSeconds) {
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateFormat.format(new Date(startDateInSeconds * 1000L));
	}

	/**
	 * startDateInSeconds is a boxed Long that is unboxed when passed to getSendRequestFunction, so
	 * a null value throws NullPointerException before any request is sent.
	 */
	public void putAnalysis(
			final StoragePlatformClient client,
			final AccountCredentials credentials,
			final Long startDateInSeconds,
			final String type,
			final Analysis analysis,
			final RetryManager retryManager,
			final CancellationToken cancellationToken,
			final String errorKey,
			final boolean doPost)
					throws IOException, StoragePlatformException {
		final SendRequestFunction sendRequestFn =
				this.getSendRequestFunction(client, type, startDateInSeconds, credentials, analysis, doPost);
		// The errorKey is forwarded together with type and the client's host as message arguments,
		// along with the retry policy and the cancellation token.
		RequestUtils.sendRequestWithRetries(sendRequestFn,
				200,
				retryManager,
				this.errorManager,
				cancellationToken,
				this.strRes,
				errorKey,
				type, client.getHost());
	}

	private SendRequestFunction getSendRequestFunction(
			final StoragePlatformClient client,
			final String type,
			final long startDateInSeconds,
			final AccountCredentials credentials,
			final Analysis analysis,
			final boolean doPost) {
		// The lambda rebuilds the path, body and Request on every invocation, so each retry sends
		// a fresh request. The type gets an "s" appended, so type "backup" yields
		// "/client/backups/<date>/analysis". The body is the analysis serialized to JSON, while
		// Accept asks for an octet-stream response.
		return () -> {
			final String path = "/client/" + type + "s/" + formatDate(startDateInSeconds) + "/analysis";
			final Request.Content content = client.formatEntity(analysis);
			return (doPost ? client.POST(path, credentials) : client.PUT(path, credentials))
					.headers(h -> h.put(HttpHeader.ACCEPT, "application/octet-stream"))
					.body(content);
		};
	}
}
