package com.jalvelio.agentservice.filtermodel;

import java.util.OptionalLong;

/**
 * Factory for generating filter IDs.
 */
public interface FilterIdFactory {

    /**
     * Returns a new filter ID.
     *
     * @return the new filter ID, or empty
     */
    OptionalLong create();
}
