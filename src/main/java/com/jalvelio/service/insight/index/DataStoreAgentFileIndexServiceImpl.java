package com.jalvelio.service.insight.index;

import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

/**
 * Gathers the file records of a scan into batches and sends each full batch to the open index
 * session. Thread safe: the scan's mounts are walked in parallel. Closing sends what is left.
 */
public class DataStoreAgentFileIndexServiceImpl implements Closeable {
    private static final int BATCH_SIZE = 1000;

    private final DataStoreAgentIndexService indexService;
    private List<Object> batch = new ArrayList<>(BATCH_SIZE);

    public DataStoreAgentFileIndexServiceImpl(DataStoreAgentIndexService indexService) {
        this.indexService = Preconditions.checkNotNull(indexService);
    }

    public void add(Object fileRecord) {
        List<Object> full = null;
        synchronized (this) {
            batch.add(fileRecord);
            if (batch.size() >= BATCH_SIZE) {
                full = batch;
                batch = new ArrayList<>(BATCH_SIZE);
            }
        }
        if (full != null) {
            indexService.indexRecords(full);
        }
    }

    @Override
    public void close() {
        List<Object> rest;
        synchronized (this) {
            rest = batch;
            batch = new ArrayList<>(BATCH_SIZE);
        }
        indexService.indexRecords(rest);
    }
}
