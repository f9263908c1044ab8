package com.talrotro.agent.datastore.index.models;

import com.talrotro.agent.datastore.index.models.analyzer.AnalyzerInfo;

import java.util.Optional;

/**
 * One field of an index session, as the service sends it: {"name", "type", "analyzer"}.
 */
public class IndexField {
    private String name;
    private IndexEntryType type;
    private AnalyzerInfo analyzer;

    public IndexField(String name, IndexEntryType type, AnalyzerInfo analyzer) {
        this.name = name;
        this.type = type;
        this.analyzer = analyzer;
    }

    public String getName() {
        return name;
    }

    public IndexEntryType getType() {
        return type;
    }

    public Optional<AnalyzerInfo> getAnalyzer() {
        return Optional.ofNullable(analyzer);
    }
}
