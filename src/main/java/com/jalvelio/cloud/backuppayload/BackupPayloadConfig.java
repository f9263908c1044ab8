package com.jalvelio.cloud.backuppayload;

import org.springframework.context.annotation.Configuration;

/**
 * The backup payload connections' configuration. Their {@link ProxySupplier} is the scanned
 * {@link com.jalvelio.agentservice.cloud.DefaultProxySupplier}; nothing else needs a bean here.
 */
@Configuration
public class BackupPayloadConfig {
}
