/*
 * Adds one per document it is handed, ignoring the content, and reports the total so far.
 */
package com.talrotro.agent.datastore.search.operations;

import java.util.AbstractMap;
import java.util.Map;

import org.apache.lucene.document.Document;

/**
 * Counts the matching documents, under the key "count".
 */
public class CountOperation implements SearchOperation {
    /**
     * A long total, so counts beyond Integer.MAX_VALUE don't wrap.
     */
    private long count;

    @Override
    public void nextDocument(Document doc) {
        count++;
    }

    @Override
    public Map.Entry<String, Object> getResult() {
        return new AbstractMap.SimpleEntry<>("count", count);
    }
}
