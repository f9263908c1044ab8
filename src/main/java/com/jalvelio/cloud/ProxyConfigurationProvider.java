package com.jalvelio.cloud;

import java.util.function.Supplier;

/**
 * Gives the proxy configuration in force at the time of the call.
 */
public interface ProxyConfigurationProvider extends Supplier<ProxyConfiguration> {
}
