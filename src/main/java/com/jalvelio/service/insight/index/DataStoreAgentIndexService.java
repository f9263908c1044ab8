package com.jalvelio.service.insight.index;

import com.jalvelio.service.insight.index.models.DataStoreAgentVolumeIndexRecord;

import java.io.Closeable;
import java.util.Collection;

/**
 * Writes records into one index of the data store agent, one session at a time.
 */
public interface DataStoreAgentIndexService extends Closeable {
    /**
     * Opens a session on the index {@code indexName} of the scan started at {@code startTimeMilli}.
     *
     * @return false when the agent refused or could not be reached
     */
    <T> boolean startSession(long startTimeMilli, String accountId, String indexName, Collection<T> fields);

    <T> void indexRecords(Collection<T> records);

    /**
     * Switches the open session to the volume fields and writes the records.
     */
    void addVolumeInfo(Collection<DataStoreAgentVolumeIndexRecord> records);

    void commit();

    void invalidate();
}
