package com.jalvelio.shared.system;

import org.springframework.context.annotation.Configuration;

/**
 * {@link com.jalvelio.service.config.SystemServiceConfig}, the one SystemService bean per
 * platform, under the name the service's context imports.
 */
@Configuration
public class SystemServiceConfig extends com.jalvelio.service.config.SystemServiceConfig {
}
