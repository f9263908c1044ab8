package com.jalvelio.common.tunnel;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The registry of the connections that came through the platform tunnel; the one instance serves
 * both as the registry and as its registrar.
 */
@Configuration
public class TunnelConfig {

    @Bean
    public TunnelConnectionRegistry.Impl tunnelConnectionRegistry() {
        return new TunnelConnectionRegistry.Impl();
    }
}
