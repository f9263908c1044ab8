package com.jalvelio.stage.manager;

/**
 * Prepares the calculations of one stage of a scan and holds the resources they need until the
 * stage is over.
 *
 * @param <P> the type of progress reported
 * @param <R> the type of result reported
 */
public interface StageManagerService<P, R> {

    /**
     * Releases the resources of the stage once it has completed.
     */
    void releaseResources();
}
