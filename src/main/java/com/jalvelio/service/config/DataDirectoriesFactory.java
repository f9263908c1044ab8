/*
 * Builds the set of data directory tree paths for an optional account, taking values from a
 * setting store.
 */
package com.jalvelio.service.config;

import com.jalvelio.common.TreePath;
import com.jalvelio.settings.SettingStore;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public interface DataDirectoriesFactory
{
	Set<TreePath> get(Optional<UUID> accountIdOptional, SettingStore settingStore);

	/**
	 * Ignores both arguments and always yields an empty set.
	 */
	static DataDirectoriesFactory empty()
	{
		return (accountIdOptional, settingStore) -> Collections.emptySet();
	}
}
