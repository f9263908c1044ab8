package com.talrotro.archiving;

/**
 * Gives the rehydration service connections of one analysis run.
 */
public interface RehydrationServiceFactory {

    RehydrationServiceClient create();
}
