package com.jalvelio.agentservice.cloud;

import com.jalvelio.agentservice.backup.stored.RemoteBackupLocatorService;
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
		return new StoragePlatformUrlProvider(PropertyStore.getDefaultsPropertyStore(configPath));
	}

	@Bean
	StoragePlatformBackupsFactory storagePlatformBackupsFactory(ThreadControl threadControl, StringResource strRes,
			RemoteBackupLocatorService remoteBackupLocatorService) {
		return new StoragePlatformBackupsFactory(threadControl, strRes, remoteBackupLocatorService);
	}
}
