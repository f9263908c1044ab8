package com.talrotro.agent.datastore.index.models;

import java.util.Collections;
import java.util.List;

/**
 * The field list of an index session, sent as {"entries": [...]}.
 */
public class IndexFields {
    private List<IndexField> entries;

    public IndexFields(List<IndexField> entries) {
        this.entries = entries;
    }

    public List<IndexField> getEntries() {
        return entries == null ? Collections.emptyList() : entries;
    }
}
