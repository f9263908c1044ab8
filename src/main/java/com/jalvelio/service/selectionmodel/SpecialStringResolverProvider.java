package com.jalvelio.service.selectionmodel;

import com.jalvelio.scan.Volume;

/**
 * Makes the resolver of special path strings for one set of volumes.
 */
public interface SpecialStringResolverProvider {
    SpecialStringResolver create(Iterable<Volume> volumes);
}
