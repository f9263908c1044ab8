package com.jalvelio.vss;

import java.util.Optional;

/**
 * Gives the message to report for a subcomponent added with its component, or empty.
 */
@FunctionalInterface
public interface VssSubcomponentMessageResolver {
    Optional<String> resolve(VssWriterComponentId subcomponentId, VssWriterComponentId componentId);

    static VssSubcomponentMessageResolver empty() {
        return (subcomponentId, componentId) -> Optional.empty();
    }
}
