/*
 * Spring configuration for the cloud package: it scans the package for components and defines the
 * URL provider, the backups factory and the agents manager factory as beans. The agents manager
 * factory is a lambda that reads the current account each time it is called, so managers follow
 * account changes made after startup.
 */
package com.jalvelio.agentservice.cloud;

import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.agentservice.backup.stored.RemoteBackupLocatorService;
import com.jalvelio.cloud.AgentsManagerFactory;
import com.jalvelio.cloud.ErrorManager;
import com.jalvelio.cloud.StoragePlatformAgentsManager;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.common.thread.ThreadControl;
import com.jalvelio.util.setting.PropertyStore;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class CloudConfig {
	@Bean
	StoragePlatformUrlProvider storagePlatformUrlProvider(ConfigPath configPath) {
		// The URL provider reads from the defaults property store under the given configuration
		// path.
		return new StoragePlatformUrlProvider(PropertyStore.getDefaultsPropertyStore(configPath));
	}

	@Bean
	StoragePlatformBackupsFactory storagePlatformBackupsFactory(ThreadControl threadControl, StringResource strRes,
			RemoteBackupLocatorService remoteBackupLocatorService) {
		return new StoragePlatformBackupsFactory(threadControl, strRes, remoteBackupLocatorService);
	}

	/**
	 * Each manager is bound to the account configured when it is created; without one,
	 * AccountRequiredException is thrown.
	 */
	@Bean
	AgentsManagerFactory agentsManagerFactory(StoragePlatformProvider storagePlatformProvider,
			AccountSettingsManager accountSettingsManager, ErrorManager errorManager) {
		// The setting store and credentials are read when the factory is called, not when the bean
		// is created, so each manager uses the account configured at that moment.
		return () -> new StoragePlatformAgentsManager(storagePlatformProvider.get(accountSettingsManager.getSettingStore()),
				accountSettingsManager.getCredentials(), errorManager);
	}
}
