package com.talrotro.agent.datastore.search.operations;

import com.talrotro.agent.datastore.utils.IndexFieldReader;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;

/**
 * Counts the matching documents per value of one field, under the key "group:" and the field.
 * A document with several values counts once for each.
 */
public class GroupOperation implements SearchOperation {
    private final String field;
    private final Map<String, Long> counts = new HashMap<>();

    public GroupOperation(String field) {
        this.field = field;
    }

    @Override
    public void nextDocument(Document doc) {
        for (IndexableField value : doc.getFields(field)) {
            counts.merge(IndexFieldReader.getValue(value), 1L, Long::sum);
        }
    }

    @Override
    public Map.Entry<String, Object> getResult() {
        return new AbstractMap.SimpleEntry<>("group:" + field, counts);
    }
}
