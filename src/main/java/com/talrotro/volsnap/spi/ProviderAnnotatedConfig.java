package com.talrotro.volsnap.spi;

/**
 * A snapshot provider's settings together with where each value comes from, for display.
 */
public interface ProviderAnnotatedConfig {
}
