/*
 * Supplies the architecture name used for updates, if one applies.
 */
package com.jalvelio.agentservice.cloud;

import java.util.Optional;

public interface UpdateArchitectureProvider {
    Optional<String> getUpdateArchitecture();
}
