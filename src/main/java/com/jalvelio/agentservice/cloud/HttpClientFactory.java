/*
 * Holds a single Jetty HttpClient for cloud calls and keeps it in line with the current proxy and
 * timeout settings. get() creates and starts the client on first use; on later calls it re-applies
 * a changed timeout to the running client and, if the proxy configuration differs from the one
 * last applied, stops the client, swaps its proxies and starts it again. The client's SSL setup,
 * built in createHttpClient, is fixed once the client exists and is read again only after close()
 * drops it. Start and stop failures surface as the unchecked HttpClientException.
 */
package com.jalvelio.agentservice.cloud;

import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.cloud.ConnectionService;
import com.jalvelio.cloud.ProxyConfiguration;
import com.jalvelio.cloud.ProxyConfigurationProvider;
import com.jalvelio.common.StringResource;
import com.jalvelio.service.locations.KeyStoreLocation;
import com.jalvelio.shared.settings.ConnectionTimeoutSetting;
import com.jalvelio.shared.settings.RootCertificateAuthorityUsedSetting;
import com.jalvelio.shared.utils.KeyStoreUtils;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;

import org.eclipse.jetty.client.Authentication;
import org.eclipse.jetty.client.BasicAuthentication;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpProxy;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.transport.HttpClientTransportDynamic;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.ClientConnectionFactory;
import org.eclipse.jetty.io.ClientConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class that generates the required HTTP clients for communicating with the
 * cloud.
 */

public class HttpClientFactory implements ConnectionService, AutoCloseable
{
	private static final Logger LOGGER = LoggerFactory.getLogger(HttpClientFactory.class);

	private final StringResource strRes;
	private final KeyStoreLocation keystoreLocation;
	private final AccountSettingsManager accountSettingsManager;
	private final ProxyConfigurationProvider proxyConfigurationProvider;
	private final RootCertificateAuthorityUsedSetting rootCertificateAuthorityUsedSetting;
	private final ConnectionTimeoutSetting connectionTimeoutSetting;

	/**
	 * Starts as a disabled proxy, so isProxyConfigured() is false until a client has been set up.
	 */
	private ProxyConfiguration currentProxyConfiguration;
	/**
	 * The timeout last applied to the client, compared in timeoutChanged().
	 */
	private long connectionTimeout;
	/**
	 * Zero means no override; set without the lock and applied only on the next get().
	 */
	private int overridingTimeout;
	private HttpClient httpClient;

	HttpClientFactory(
		StringResource strRes,
		KeyStoreLocation keystoreLocation,
		AccountSettingsManager accountSettingsManager,
		ProxyConfigurationProvider proxyConfigurationProvider,
		RootCertificateAuthorityUsedSetting rootCertificateAuthorityUsedSetting,
		ConnectionTimeoutSetting connectionTimeoutSetting)
	{
		this.currentProxyConfiguration = Proxy.disabled();
		this.strRes = strRes;
		this.keystoreLocation = keystoreLocation;
		this.accountSettingsManager = accountSettingsManager;
		this.proxyConfigurationProvider = proxyConfigurationProvider;
		this.rootCertificateAuthorityUsedSetting = rootCertificateAuthorityUsedSetting;
		this.connectionTimeoutSetting = connectionTimeoutSetting;
	}

	public synchronized HttpClient get()
	{
		// we want to maintain a singleton client. when it's created for the first
		// time, we apply proxy & timeout settings and start it. a later proxy change
		// results in the client being stopped, adjusted, and started again; a
		// timeout change is applied to the running client

		// quick shortcut on first call for creating a new proxied and started client
		if (httpClient == null)
		{
			// The timeout and proxy are applied before start, so the first request already uses
			// them.
			httpClient = createHttpClient();
			updateTimeout();
			updateProxy();
			startHttpClient();

			return httpClient;
		}

		// A timeout change needs no restart; the new values are set on the running client.
		if (timeoutChanged())
			updateTimeout();

		if (proxyChanged())
		{
			// stop, update, start
			stopHttpClient();
			// Proxies are changed only while the client is stopped, then it is started again.
			updateProxy();
			startHttpClient();
		}

		return httpClient;
	}

	/**
	 * Stops the client; a later get() makes a new one.
	 */
	@Override
	public synchronized void close()
	{
		stopHttpClient();
		// The next get() builds a new client, reading the root certificate setting and the key
		// store again.
		httpClient = null;
	}

	@Override
	public void setTimeoutInMillis(int connectionTimeoutInMillis)
	{
		overridingTimeout = connectionTimeoutInMillis;
	}

	public long getTimeoutInMillis()
	{
		// Only a positive override counts here: with override 0 and 30000 applied, this gives
		// 30000; with override 5000 it gives 5000, even before get() applies it.
		return overridingTimeout > 0 ? overridingTimeout : connectionTimeout;
	}

	public boolean isProxyConfigured()
	{
		return currentProxyConfiguration.isEnabled();
	}

	private void stopHttpClient()
	{
		if (httpClient == null)
			return;

		try
		{
			LOGGER.debug("Stopping http client");
			httpClient.stop();
		}
		catch (Exception e)
		{
			// Wrapped as an unchecked exception so callers of get() and close() do not need to
			// catch Exception.
			throw new HttpClientException("An error occurred whilst attempting to stop the HTTPClient", e);
		}
	}

	private void startHttpClient()
	{
		if (httpClient == null)
			return;

		try
		{
			LOGGER.debug("Starting http client");
			httpClient.start();
		}
		catch (Exception e)
		{
			throw new HttpClientException("An error occurred whilst attempting to start the HTTPClient", e);
		}
	}

	private void updateTimeout()
	{
		if (httpClient == null)
			return;

		LOGGER.debug("Updating http client timeout");
		// Any non-zero override wins over the account setting; for example, override 0 and setting
		// 60000 applies 60000.
		long newTimeout = overridingTimeout != 0
			? overridingTimeout
			: connectionTimeoutSetting.getValue(accountSettingsManager.getSettingStore());

		// The same value serves as both the connect timeout and the idle timeout.
		httpClient.setConnectTimeout(newTimeout);
		httpClient.setIdleTimeout(newTimeout);
		// Recorded so timeoutChanged() can compare later values with what the client actually
		// uses.
		connectionTimeout = newTimeout;
	}

	private void updateProxy()
	{
		if (httpClient == null)
			return;

		LOGGER.debug("Updating http client proxy");
		ProxyConfiguration proxy = proxyConfigurationProvider.get();

		// proxies added to the client are cumulative and an earlier one takes
		// priority, so remove all configured proxies before applying the current
		// configuration
		org.eclipse.jetty.client.ProxyConfiguration httpProxyConfiguration = httpClient.getProxyConfiguration();
		for (org.eclipse.jetty.client.ProxyConfiguration.Proxy p : httpProxyConfiguration.getProxies())
			httpProxyConfiguration.removeProxy(p);

		if (proxy.isEnabled())
		{
			Optional<String> proxyHostName = proxy.getHostname();

			if (proxyHostName.isPresent())
			{
				// Port and hostname come from the same configuration object whose equality
				// proxyChanged() checks.
				HttpProxy httpProxy = new ExtendedHttpProxy(strRes, proxyHostName.get(), proxy.getPort());
				// Addresses in the bypass list are reached without going through this proxy.
				httpProxy.getExcludedAddresses().addAll(proxy.getBypassList());
				httpProxyConfiguration.addProxy(httpProxy);

				proxy.getAuthenticatedCredentials()
					.ifPresent(credentials ->
					{
						String username = credentials.getUsername();
						String password = credentials.getPassword();

						// The realm "*" lets these credentials answer a challenge from the proxy
						// URI whatever realm it names.
						httpClient.getAuthenticationStore().addAuthentication(new BasicAuthentication(proxy.getUri(), "*", username, password));

						// send the basic proxy authorization header preemptively
						String auth = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.ISO_8859_1));
						// A stored result for the proxy URI adds the header to requests from the
						// start, instead of waiting for a challenge.
						httpClient.getAuthenticationStore().addAuthenticationResult(new Authentication.Result()
						{
							@Override
							public URI getURI()
							{
								return proxy.getUri();
							}

							@Override
							public void apply(Request request)
							{
								request.headers(h -> h.put(HttpHeader.PROXY_AUTHORIZATION, auth));
							}
						});
					});
			}
			else
			{
				// With no hostname no proxy is added, so requests go out directly even though the
				// proxy is marked enabled.
				LOGGER.warn(strRes.getString("proxy.enabled.but.no.hostname.specified"));
			}
		}

		// Stored even when disabled or without hostname, so proxyChanged() compares against
		// exactly what the provider last returned.
		currentProxyConfiguration = proxy;
	}

	private HttpClient createHttpClient()
	{
		// Trial certificates are accepted only while the setting records that the root certificate
		// authority has not been used.
		boolean trialCertificateAllowed = !rootCertificateAuthorityUsedSetting.getValue(accountSettingsManager.getSettingStore());
		CertificateUpgradeCallback callback = new RememberCertificateUpgradeCallback(accountSettingsManager, rootCertificateAuthorityUsedSetting);
		SslContextFactory.Client sslContextFactory = new CustomSslContextFactory(strRes, keystoreLocation, trialCertificateAllowed, callback);
		// Jetty is given the absolute file path of the key store location.
		sslContextFactory.setKeyStorePath(keystoreLocation.getPath().toFile().getAbsolutePath());
		sslContextFactory.setKeyStorePassword(new String(KeyStoreUtils.decodeKey()));
		// HTTPS endpoint identification makes the TLS handshake check the server host name against
		// its certificate.
		sslContextFactory.setEndpointIdentificationAlgorithm("HTTPS");

		ClientConnector clientConnector = new ClientConnector();
		clientConnector.setSslContextFactory(sslContextFactory);

		HttpClient httpClient = new HttpClient(new HttpClientTransportDynamic(clientConnector, new ClientConnectionFactory.Info[0]));
		// Redirects are followed by the client itself, so callers see only the final response.
		httpClient.setFollowRedirects(true);

		return httpClient;
	}

	private boolean timeoutChanged()
	{
		long newTimeout = connectionTimeoutSetting.getValue(accountSettingsManager.getSettingStore());
		// True when an override is set and not the applied value, or when the applied value
		// differs from the setting; for example, applied 5000, override 5000 and setting 60000
		// gives true, so get() applies 5000 again.
		return overridingTimeout != 0 && this.connectionTimeout != overridingTimeout
			|| this.connectionTimeout != newTimeout;
	}

	private boolean proxyChanged()
	{
		// Relies on ProxyConfiguration.equals; any difference, including credentials or bypass
		// list if equals covers them, triggers a restart.
		return !currentProxyConfiguration.equals(proxyConfigurationProvider.get());
	}
}
