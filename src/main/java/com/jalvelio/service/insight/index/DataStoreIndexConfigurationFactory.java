package com.jalvelio.service.insight.index;

import java.util.function.Supplier;

/**
 * Gives the paths the data store agent is started with, read at each call.
 */
@FunctionalInterface
public interface DataStoreIndexConfigurationFactory extends Supplier<DataStoreIndexConfiguration> {
}
