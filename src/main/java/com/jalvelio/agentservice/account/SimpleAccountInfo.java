/*
 * Answers account questions by reading single keys from two property sources. The repository's
 * connection settings supply the name, id, key, password, status, credentials and licences. The
 * defaults store from the config path supplies the group and the server. Each lookup reads the
 * settings afresh and turns a missing key into an empty result, with nothing cached between calls.
 */
package com.jalvelio.agentservice.account;

import com.jalvelio.account.AccountInfo;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.util.setting.PropertyStore;
import com.google.common.base.Splitter;
import com.google.common.collect.Streams;

import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

class SimpleAccountInfo implements AccountInfo {
	private final AccountSettingsRepository repository;
	private final ConfigPath configPath;

	SimpleAccountInfo(AccountSettingsRepository repository, ConfigPath configPath) {
		this.repository = repository;
		this.configPath = configPath;
	}

	@Override
	public Optional<String> getAccountGroup() {
		final Properties settings = PropertyStore.getDefaultsPropertyStore(configPath).getProperties();

		final String group = settings.getProperty("GROUP_NAME");
		if (group == null) return Optional.empty();
		return Optional.of(group);
	}

	@Override
	public Optional<String> getAccountName() {
		final Properties settings = repository.getAccountConnectionSettings();

		final String name = settings.getProperty("suser");
		if (name == null) return Optional.empty();
		return Optional.of(name);
	}

	@Override
	public Optional<UUID> getAccountId() {
		final Properties settings = repository.getAccountConnectionSettings();

		final String id = settings.getProperty("AccountGUID");
		if (id == null) return Optional.empty();
		// UUID.fromString throws IllegalArgumentException when the stored value is not a valid
		// UUID, instead of returning empty.
		return Optional.of(UUID.fromString(id));
	}

	@Override
	public Optional<String> getEncryptionKey() {
		final Properties settings = repository.getAccountConnectionSettings();

		final String key = settings.getProperty("skey");
		if (key == null) return Optional.empty();
		return Optional.of(key);
	}

	@Override
	public Optional<String> getAccountPassword() {
		final Properties settings = repository.getAccountConnectionSettings();

		final String key = settings.getProperty("spass");
		if (key == null) return Optional.empty();
		return Optional.of(key);
	}

	public Optional<Boolean> getAccountStatus() {
		final Properties settings = repository.getAccountConnectionSettings();

		final String status = settings.getProperty("userstatus");
		if (status == null) return Optional.empty();
		// Any present status other than exactly "registered" (case-sensitive) yields
		// Optional.of(false), not an empty result.
		return Optional.of("registered".equals(status));
	}

	public Optional<String> getAccountServer() {
		final Properties settings = PropertyStore.getDefaultsPropertyStore(configPath).getProperties();

		final String server = settings.getProperty("SSL_SERVER");
		if (server == null) return Optional.empty();
		return Optional.of(server);
	}

	@Override
	public Optional<AccountCredentials> getAccountCredentials() {
		final Properties settings = repository.getAccountConnectionSettings();

		final String id = settings.getProperty("AccountGUID");
		final String key = settings.getProperty("skey");
		// Credentials need both id and key; if either is missing the result is empty. The id is
		// passed as the raw string, without UUID parsing.
		if (id != null && key != null) {
			return Optional.of(new AccountCredentials(id, key));
		}

		return Optional.empty();
	}

	public Set<Integer> getAccountLicences() {
		final Properties settings = repository.getAccountConnectionSettings();

		final String licences = settings.getProperty("accountLicences", "");
		// For "3, 7,,3" the splitter trims and drops empty pieces, giving {3, 7} with the
		// duplicate removed. A missing key gives an empty set, and a non-numeric piece throws
		// NumberFormatException.
		return Streams.stream(Splitter.on(',').trimResults().omitEmptyStrings().split(licences))
				.map(Integer::parseInt).collect(Collectors.toSet());
	}
}
