package com.jalvelio.service.features;

/**
 * A feature whose settings can be put back to their defaults.
 */
public interface ConfigurableFeature {
    void reset();
}
