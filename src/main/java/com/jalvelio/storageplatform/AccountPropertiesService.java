package com.jalvelio.storageplatform;

/**
 * Patches the account's properties on the storage platform; the service's account service is the
 * one that StoragePlatformSettingsUpdater uses.
 */
public interface AccountPropertiesService extends StoragePlatformSettingsUpdater.AccountPropertiesService {
}
