/*
 * Reads and writes the account's defaults and connection properties through property stores
 * resolved from the config path. Both public save methods first load the currently stored values,
 * then pass the old and new sets to one private routine. That routine writes only the sets that
 * differ and posts a single change event when anything changed. Connection properties are not
 * written to a store here; they are handed to the protection service instead.
 */
package com.jalvelio.agentservice.account;

import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.util.setting.PropertyStore;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class LegacyAccountSettingsRepository implements AccountSettingsRepository {
	private final AccountProtectionService accountProtectionService;
	private final EventBus eventBus;
	private final ConfigPath configPath;

	@Autowired
	LegacyAccountSettingsRepository(AccountProtectionService accountProtectionService, EventBus eventBus, ConfigPath configPath) {
		this.accountProtectionService = accountProtectionService;
		this.eventBus = eventBus;
		this.configPath = configPath;
	}

	@Override
	public Properties getAccountConnectionSettings() {
		return PropertyStore.getConnectionPropertyStore(configPath).getProperties();
	}

	@Override
	public void saveConnectionProperties(final Properties newConnectionProperties) {
		final Properties oldDefaultsProperties = PropertyStore.getDefaultsPropertyStore(configPath).getProperties();
		final Properties oldConnectionProperties = PropertyStore.getConnectionPropertyStore(configPath).getProperties();

		// Passing the stored defaults as both old and new makes that comparison always equal, so
		// defaults are never rewritten and only a connection change can cause a write or an event.
		save(oldDefaultsProperties, oldDefaultsProperties, oldConnectionProperties, newConnectionProperties);
	}

	@Override
	public void saveDefaultsAndConnectionProperties(final Properties newDefaultsProperties, final Properties newConnectionProperties) {
		final Properties oldDefaultsProperties = PropertyStore.getDefaultsPropertyStore(configPath).getProperties();
		final Properties oldConnectionProperties = PropertyStore.getConnectionPropertyStore(configPath).getProperties();

		save(oldDefaultsProperties, newDefaultsProperties, oldConnectionProperties, newConnectionProperties);
	}

	/**
	 * Changes are detected with Properties.equals, so a different object holding identical
	 * key/value pairs counts as unchanged.
	 */
	private void save(final Properties oldDefaultsProperties, final Properties newDefaultsProperties, final Properties oldConnectionProperties, final Properties newConnectionProperties) {
		Preconditions.checkNotNull(oldDefaultsProperties, "oldDefaultsProperties");
		Preconditions.checkNotNull(oldConnectionProperties, "oldConnectionProperties");
		Preconditions.checkNotNull(newDefaultsProperties, "newDefaultsProperties");
		Preconditions.checkNotNull(newConnectionProperties, "newConnectionProperties");

		boolean changed = false;

		if (!oldDefaultsProperties.equals(newDefaultsProperties)) {
			PropertyStore.getDefaultsPropertyStore(configPath).setProperties(newDefaultsProperties);
			changed = true;
		}

		if (!oldConnectionProperties.equals(newConnectionProperties)) {
			accountProtectionService.updateConnectionData(newConnectionProperties);
			changed = true;
		}

		// A single event carries both old and new pairs, so listeners also receive the unchanged
		// half; nothing is posted when both comparisons found the sets equal.
		if (changed) {
			eventBus.post(new AccountSettingsChangedEvent(oldDefaultsProperties, newDefaultsProperties, oldConnectionProperties, newConnectionProperties));
		}
	}
}
