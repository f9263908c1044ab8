/*
 * Each call returns a new AnalyzerController, so callers share no field analyzers.
 */
package com.talrotro.agent.datastore.database.analyzers;

public class AnalyzerControllerFactory {

    public AnalyzerController create() {
        return new AnalyzerController();
    }
}
