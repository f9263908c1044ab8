/*
 * Supplies account-server clients. Each call to get() builds a new AccountServerClient from four
 * parts: the current storage platform URL wrapped as an endpoint, a user agent derived from the
 * setting store, the connection service provider's shared instance, and the injected ObjectMapper.
 */
package com.jalvelio.agentservice.cloud;

import com.jalvelio.cloud.AccountServerClient;
import com.jalvelio.cloud.AccountServerClientProvider;
import com.jalvelio.cloud.StoragePlatformEndPoint;
import com.jalvelio.settings.SettingStore;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AccountServerClientProviderService
		implements AccountServerClientProvider {
	private final ObjectMapper objectMapper;
	private final SettingStore settingStore;
	private final ClientUserAgentProvider userAgentProvider;
	private final ConnectionServiceProvider connectionServiceProvider;
	private final StoragePlatformUrlProvider accountServerUrlProvider;

	@Autowired
	public AccountServerClientProviderService(
			ObjectMapper objectMapper, SettingStore settingStore,
			ClientUserAgentProvider userAgentProvider,
			ConnectionServiceProvider connectionServiceProvider,
			StoragePlatformUrlProvider accountServerUrlProvider) {
		this.objectMapper = objectMapper;
		this.settingStore = settingStore;
		this.userAgentProvider = userAgentProvider;
		this.connectionServiceProvider = connectionServiceProvider;
		this.accountServerUrlProvider = accountServerUrlProvider;
	}

	@Override
	public AccountServerClient get() {
		// The URL is fetched on every call, so a changed value is used by the next client created.
		StoragePlatformEndPoint storagePlatformEndPoint =
				new StoragePlatformEndPoint(accountServerUrlProvider.get());

		// Each call returns a distinct client object. Nothing is cached between calls.
		return new AccountServerClient(
				userAgentProvider.get(settingStore),
				storagePlatformEndPoint,
				connectionServiceProvider.getSharedInstance(),
				objectMapper);
	}
}
