package com.jalvelio.agentservice.cloud;

import com.jalvelio.common.config.ConfigPath;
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
}
