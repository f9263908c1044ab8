package com.jalvelio.vss;

import java.util.UUID;

/**
 * A shadow copy provider installed on the system.
 */
public interface VssProvider {
    UUID getId();

    String getName();

    String getVersion();
}
