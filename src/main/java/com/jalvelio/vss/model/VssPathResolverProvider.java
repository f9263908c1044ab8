package com.jalvelio.vss.model;

import com.jalvelio.scan.Volume;

/**
 * Makes the writer path resolver for one set of volumes.
 */
@FunctionalInterface
public interface VssPathResolverProvider {
    VssPathResolver create(Iterable<Volume> volumes);
}
