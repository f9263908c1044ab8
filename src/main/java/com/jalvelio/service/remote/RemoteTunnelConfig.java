package com.jalvelio.service.remote;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the remote tunnel feature beans of this package.
 */
@Configuration
@ComponentScan
public class RemoteTunnelConfig {
}
