package com.jalvelio.cloud;

import java.util.function.Supplier;

/**
 * Creates the client of the storage server for the current settings.
 */
public interface StorageServerClientProvider extends Supplier<StorageServerClient> {
}
