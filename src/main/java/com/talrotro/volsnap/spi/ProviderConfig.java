package com.talrotro.volsnap.spi;

/**
 * A snapshot provider's settings with every value resolved.
 */
public interface ProviderConfig {
}
