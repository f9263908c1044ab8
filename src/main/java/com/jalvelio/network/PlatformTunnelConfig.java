package com.jalvelio.network;

import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration of the tunnel to the storage platform; the tunnel manager itself is made
 * by the main application context.
 */
@Configuration
public class PlatformTunnelConfig {
}
