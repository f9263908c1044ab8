package com.jalvelio.service.selectionmodel;

import com.jalvelio.scan.Volume;
import com.jalvelio.vss.model.SpecialPathResolver;

/**
 * Makes the resolver of special paths for one set of volumes.
 */
@FunctionalInterface
public interface SpecialPathResolverProvider {
    SpecialPathResolver create(Iterable<Volume> volumes);
}
