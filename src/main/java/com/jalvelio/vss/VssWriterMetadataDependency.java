/*
 * Reference from a component to something it depends on; every part may be absent.
 */
package com.jalvelio.vss;

import java.util.Optional;
import java.util.UUID;

public interface VssWriterMetadataDependency {
    public Optional<String> getComponentName();

    public Optional<String> getLogicalPath();

    public Optional<UUID> getWriterId();
}
