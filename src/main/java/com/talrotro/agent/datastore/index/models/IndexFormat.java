package com.talrotro.agent.datastore.index.models;

import java.util.HashMap;
import java.util.Map;

/**
 * The field types of one index directory, kept in its IndexFormat.json.
 */
public class IndexFormat {
    private Map<String, IndexFieldInfo> fields;

    public IndexFormat(Map<String, IndexFieldInfo> fields) {
        this.fields = fields;
    }

    public Map<String, IndexFieldInfo> getFields() {
        if (fields == null) {
            fields = new HashMap<>();
        }
        return fields;
    }
}
