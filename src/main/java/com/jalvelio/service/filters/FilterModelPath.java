package com.jalvelio.service.filters;

import java.nio.file.Path;
import java.util.function.Supplier;

/**
 * Where the filter model file is kept.
 */
@FunctionalInterface
public interface FilterModelPath extends Supplier<Path> {
}
