package com.jalvelio.vss;

import java.util.Optional;

/**
 * Gives the message to report for a writer component, or empty when it has none.
 */
@FunctionalInterface
public interface VssComponentMessageResolver {
    Optional<String> resolve(VssWriterComponentId componentId);

    static VssComponentMessageResolver empty() {
        return componentId -> Optional.empty();
    }
}
