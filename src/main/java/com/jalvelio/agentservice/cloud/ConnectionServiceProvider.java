/*
 * Builds HTTP client factories from the injected key store location, account settings, root-CA and
 * timeout settings, proxy feature service and string resource. getSharedInstance creates one
 * instance lazily under a class-wide lock and keeps it in a static field, so every provider object
 * in the process hands back that same instance. create builds a new, uncached instance for
 * whatever proxy configuration provider the caller passes.
 */
package com.jalvelio.agentservice.cloud;

import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.cloud.ConnectionService;
import com.jalvelio.cloud.ProxyConfigurationProvider;
import com.jalvelio.common.StringResource;
import com.jalvelio.service.locations.KeyStoreLocation;
import com.jalvelio.service.proxy.ProxyModelFeatureService;
import com.jalvelio.shared.settings.ConnectionTimeoutSetting;
import com.jalvelio.shared.settings.RootCertificateAuthorityUsedSetting;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConnectionServiceProvider
{
	private final KeyStoreLocation keyStoreLocation;
	private final AccountSettingsManager accountSettingsManager;
	private final RootCertificateAuthorityUsedSetting rootCertificateAuthorityUsedSetting;
	private final ConnectionTimeoutSetting connectionTimeoutSetting;
	private final ProxyModelFeatureService proxyModelFeatureService;
	private final StringResource stringResource;

	/**
	 * Static, so it is shared by all provider objects; once set it is never cleared, and it keeps
	 * using the feature service of whichever provider created it first.
	 */
	private static ConnectionService connectionService = null;

	@Autowired
	public ConnectionServiceProvider(
		KeyStoreLocation keyStoreLocation,
		AccountSettingsManager accountSettingsManager,
		RootCertificateAuthorityUsedSetting rootCertificateAuthorityUsedSetting,
		ConnectionTimeoutSetting connectionTimeoutSetting,
		ProxyModelFeatureService proxyModelFeatureService,
		StringResource stringResource)
	{
		this.keyStoreLocation = keyStoreLocation;
		this.accountSettingsManager = accountSettingsManager;
		this.rootCertificateAuthorityUsedSetting = rootCertificateAuthorityUsedSetting;
		this.connectionTimeoutSetting = connectionTimeoutSetting;
		this.proxyModelFeatureService = proxyModelFeatureService;
		this.stringResource = stringResource;
	}

	public ConnectionService getSharedInstance()
	{
		// The lock is on the class object rather than this instance, because the guarded field is
		// static and two separate providers could otherwise both see null and each create an
		// instance.
		synchronized (ConnectionServiceProvider.class)
		{
			if (connectionService == null)
			{
				// The lambda asks the feature service for the proxy model each time it is invoked,
				// so later proxy setting changes reach the shared instance without rebuilding it.
				connectionService = create(() -> new Proxy(proxyModelFeatureService.getProxyModel()));
			}

			return connectionService;
		}
	}

	/**
	 * Every call returns a new object built from the same injected settings, differing only in the
	 * proxy configuration provider.
	 */
	public HttpClientFactory create(ProxyConfigurationProvider proxyConfigurationProvider)
	{
		return new HttpClientFactory(
			stringResource,
			keyStoreLocation,
			accountSettingsManager,
			proxyConfigurationProvider,
			rootCertificateAuthorityUsedSetting,
			connectionTimeoutSetting);
	}
}
