package com.talrotro.agent.datastore.services;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the searches running per scan id, so that cleanup leaves the folders being read alone.
 */
public class ActiveQueryService {
    private final Map<String, Integer> activeQueries = new HashMap<>();

    /**
     * @return the number of active queries on the scan, this one included
     */
    public synchronized int addActiveQuery(String scanId) {
        return activeQueries.merge(scanId, 1, Integer::sum);
    }

    /**
     * @return the number of queries still active on the scan
     */
    public synchronized int removeActiveQuery(String scanId) {
        Integer remaining = activeQueries.computeIfPresent(scanId, (id, count) -> count > 1 ? count - 1 : null);
        return remaining == null ? 0 : remaining;
    }

    public synchronized int activeQueries(String scanId) {
        return activeQueries.getOrDefault(scanId, 0);
    }
}
