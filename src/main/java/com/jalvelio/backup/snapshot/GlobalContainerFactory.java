package com.jalvelio.backup.snapshot;

import java.util.Optional;

/**
 * Gives the global container configuration a local copy backup writes large items with, if any.
 */
@FunctionalInterface
public interface GlobalContainerFactory {
    /** No global containers: every item stays in its backup. */
    GlobalContainerFactory DISABLED = Optional::empty;

    Optional<GlobalContainerConfiguration> getConfiguration();
}
