package com.jalvelio.service.filters.model.legacy;

import java.nio.file.Path;
import java.util.function.Supplier;

/**
 * Where the legacy filters file (filters.properties) is kept.
 */
@FunctionalInterface
public interface FilterLegacyPath extends Supplier<Path> {
}
