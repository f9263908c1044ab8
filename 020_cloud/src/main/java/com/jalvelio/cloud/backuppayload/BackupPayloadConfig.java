package com.jalvelio.cloud.backuppayload;

import com.jalvelio.agentservice.cloud.DefaultProxySupplier;
import com.jalvelio.common.StringResource;
import com.jalvelio.service.proxy.ProxyModelFeatureService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Beans of the backup payload connections.
 */
@Configuration
public class BackupPayloadConfig {
    @Bean
    public ProxySupplier proxySupplier(StringResource strRes, ProxyModelFeatureService proxyModelFeatureService) {
        return new DefaultProxySupplier(strRes, proxyModelFeatureService);
    }
}
