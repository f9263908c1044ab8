package com.talrotro.agent.datastore.search.models;

import java.util.Map;

/**
 * The answer to a search: one entry per requested operation, keyed by the operation's name.
 */
public class ResultModel {
    private final Map<String, Object> results;

    public ResultModel(Map<String, Object> results) {
        this.results = results;
    }

    public Map<String, Object> getResults() {
        return results;
    }
}
