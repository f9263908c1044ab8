/*
 * Builds Jetty HTTP requests aimed at one StoragePlatformEndPoint and sends them synchronously.
 * Each verb method funnels into newRequest, which applies credentials and then sets the method,
 * user agent, Host and IdleTimeout headers, plus a CpuInfo header when one is available. JSON
 * bodies are written and read with the injected ObjectMapper. send turns Jetty's checked
 * exceptions into errors built by ErrorManager. The HttpClient is taken from ConnectionService on
 * every use, and the proxy queries read its current proxy configuration.
 */
package com.jalvelio.cloud;

import com.talrotro.telemetry.TelemetrySession;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.Origin;
import org.eclipse.jetty.client.ProxyConfiguration;
import org.eclipse.jetty.client.BytesRequestContent;
import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;

/**
 * Client for communicating with
 * {@linkplain StoragePlatformEndPoint AccountServer / StorageServer} backup
 * services.
 */
public class StoragePlatformClient {
	private final ClientUserAgent userAgent;
	private final StoragePlatformEndPoint storagePlatformEndPoint;
	private final ConnectionService connectionService;
	private final ObjectMapper jsonMapper;

	public StoragePlatformClient(
			final ClientUserAgent device,
			final StoragePlatformEndPoint storagePlatformEndPoint,
			final ConnectionService connectionService,
			final ObjectMapper jsonMapper) {
		this.userAgent = device;
		this.storagePlatformEndPoint = storagePlatformEndPoint;
		this.connectionService = connectionService;
		this.jsonMapper = jsonMapper;
	}

	/**
	 * Overloads without credentials use NoCredentials; the username and password overloads wrap
	 * the pair in BasicCredentials.
	 */
	public Request POST(final String path) {
		return newRequest(HttpMethod.POST, path, new NoCredentials());
	}

	public Request POST(final String path, final Credentials credentials) {
		return newRequest(HttpMethod.POST, path, credentials);
	}

	public Request POST(final String path, final String username, final String password) {
		return newRequest(HttpMethod.POST, path, new BasicCredentials(username, password));
	}

	public Request PUT(final String path, final Credentials credentials) {
		return newRequest(HttpMethod.PUT, path, credentials);
	}

	public Request PATCH(final String path, final Credentials credentials) {
		// PATCH is passed as a plain string and goes straight to the String overload of
		// newRequest.
		return newRequest("PATCH", path, credentials);
	}

	public Request HEAD(final String path, final Credentials credentials) {
		return newRequest(HttpMethod.HEAD, path, credentials);
	}

	public Request GET(final String path) {
		return newRequest(HttpMethod.GET, path, new NoCredentials());
	}

	public Request GET(final String path, final Credentials credentials) {
		return newRequest(HttpMethod.GET, path, credentials);
	}

	public Request GET(final String path, final String username, final String password) {
		return newRequest(HttpMethod.GET, path, new BasicCredentials(username, password));
	}

	public Request DELETE(final String path, final Credentials credentials) {
		return newRequest(HttpMethod.DELETE, path, credentials);
	}

	private Request newRequest(final HttpMethod method, final String path, final Credentials credentials) {
		return newRequest(method.asString(), path, credentials);
	}

	/**
	 * The URL is the endpoint's base URI and the path joined with no separator added, so the
	 * separator must come from one of them. Credentials are applied to the fresh request first;
	 * the Host header is set to the endpoint host, and IdleTimeout carries the HttpClient's idle
	 * timeout in milliseconds as a decimal string.
	 */
	private Request newRequest(final String method, final String path, final Credentials credentials) {
		final HttpClient connection = this.getConnection();

		final Request request = credentials.apply(
				connection.newRequest(this.storagePlatformEndPoint.getBaseUri() + path))
				.method(method)
				.agent(this.userAgent.getAgent())
				.headers(h -> h.put(HttpHeader.HOST, this.storagePlatformEndPoint.getHost())
				.put("IdleTimeout", Long.toString(connection.getIdleTimeout())));

		// Adds CpuInfo only when the user agent supplies a value; otherwise the header is left
		// off.
		this.userAgent.getCpuInfo().ifPresent(info -> request.headers(h -> h.put("CpuInfo", info)));

		return request;
	}

	public <T> T parseJsonEntity(final byte[] content, final Class<T> entityClass) throws IOException {
		return this.jsonMapper.readValue(content, entityClass);
	}

	public <T> T parseJsonEntity(final ContentResponse response, final Class<T> entityClass) throws IOException {
		return this.jsonMapper.readValue(response.getContent(), entityClass);
	}

	/**
	 * Serializes the whole entity to a byte array up front, tagged application/json. Serialization
	 * errors surface here as IOException. formatJsonEntity behaves identically.
	 */
	public <T> Request.Content formatEntity(final T entity) throws IOException {
		return new BytesRequestContent("application/json", this.jsonMapper.writeValueAsBytes(entity));
	}

	public <T> Request.Content formatJsonEntity(final T entity) throws IOException {
		return formatEntity(entity);
	}

	/**
	 * This client records no telemetry for a request; the session is not used.
	 */
	public ContentResponse send(
			final ErrorManager errorManager,
			final Request request,
			final TelemetrySession telemetrySession) throws StoragePlatformRequestFailedException, StoragePlatformRequestInterruptedException {
		return send(errorManager, request);
	}

	/**
	 * Blocks until the response arrives. An HTTP error status is not an exception here, so any
	 * status is returned to the caller to check. Interruption, timeout and execution failures are
	 * each passed to errorManager, and the exception it returns is thrown.
	 */
	public ContentResponse send(
			final ErrorManager errorManager,
			final Request request) throws StoragePlatformRequestFailedException, StoragePlatformRequestInterruptedException {
		try {
			return request.send();

		} catch (final InterruptedException e) {
			throw errorManager.handleRequestInterrupted(request, e);

		} catch (final TimeoutException e) {
			throw errorManager.handleRequestTimeout(request, e);

		} catch (final ExecutionException e) {
			throw errorManager.handleRequestException(request, e);
		}
	}

	public Request bareRequest(final HttpMethod method, final String url) {
		return this.bareRequest(method.asString(), url, new NoCredentials());
	}

	public Request bareRequest(final String method, final String url) {
		return this.bareRequest(method, url, new NoCredentials());
	}

	/**
	 * Uses the URL exactly as given, without the endpoint base URI, and sets no Host or CpuInfo
	 * header. Only credentials, method, agent and IdleTimeout are applied.
	 */
	public Request bareRequest(
			final String method,
			final String url,
			final Credentials credentials) {
		return credentials.apply(this.getConnection()
				.newRequest(url))
				.method(method)
				.agent(this.userAgent.getAgent())
				.headers(h -> h.put("IdleTimeout", Long.toString(this.getConnection().getIdleTimeout())));
	}

	public ClientUserAgent getUserAgent() {
		return this.userAgent;
	}

	public String getHost() {
		return this.storagePlatformEndPoint.getHost();
	}

	ObjectMapper getJsonMapper() {
		return this.jsonMapper;
	}

	public boolean isProxyConfigured() {
		return this.connectionService.isProxyConfigured();
	}

	/**
	 * Reports a bypass only when a proxy is configured, the proxy list is not empty, and the first
	 * proxy does not match the endpoint's origin. The origin is built from scheme and host with
	 * port 0. Any later proxies in the list are not checked.
	 */
	boolean isProxyBypassed() {
		if (!this.isProxyConfigured()) {
			return false;
		}
		final List<ProxyConfiguration.Proxy> proxies = getConnection().getProxyConfiguration().getProxies();
		final URI uri = URI.create(storagePlatformEndPoint.getBaseUri());
		final Origin platformOrigin = new Origin(uri.getScheme(),
				new Origin.Address(uri.getHost(), 0));
		return !proxies.isEmpty() && !proxies.get(0).matches(platformOrigin);
	}

	/**
	 * Gives the address of the first configured proxy, or an empty string when none is configured.
	 * The result fills the {1} argument of the analysis log messages.
	 */
	public String getProxy() {
		return this.isProxyConfigured() ?
				this.getConnection().getProxyConfiguration().getProxies().get(0).getAddress().toString() :
					"";
	}

	long getConnectionTimeout() {
		return this.connectionService.getTimeoutInMillis();
	}

	ConnectionService getConnectionService() {
		return this.connectionService;
	}

	/**
	 * Nothing is cached; each call returns whatever HttpClient the ConnectionService currently
	 * provides.
	 */
	private HttpClient getConnection() {
		return this.connectionService.get();
	}
}
