package com.jalvelio.service.tasks;

/**
 * Lets only one task of a kind start within a time slice.
 */
public interface TaskTimeResolutionControl {

    /**
     * Blocks the calling thread until the task may start.
     */
    void ensureTaskResolutionIsMet();
}
