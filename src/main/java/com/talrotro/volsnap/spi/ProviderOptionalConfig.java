package com.talrotro.volsnap.spi;

/**
 * A snapshot provider's settings as given, each of which may be absent.
 */
public interface ProviderOptionalConfig {
}
