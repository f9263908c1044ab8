/*
 * Value type for one field's stored type and optional analyzer, compared by content. A null
 * analyzer equals only a null analyzer. Two TEXT infos whose analyzers have the same stop words
 * and maximum token length are equal, because AnalyzerInfo also compares by content.
 */
package com.talrotro.agent.datastore.index.models;

import com.talrotro.agent.datastore.index.models.analyzer.AnalyzerInfo;

import java.util.Objects;

/**
 * The stored type (and analyzer, if any) of one field in IndexFormat.json.
 */
public class IndexFieldInfo {
    private final IndexEntryType type;
    private final AnalyzerInfo analyzer;

    public IndexFieldInfo(IndexEntryType type, AnalyzerInfo analyzer) {
        this.type = type;
        this.analyzer = analyzer;
    }

    public IndexEntryType getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IndexFieldInfo)) {
            return false;
        }
        IndexFieldInfo that = (IndexFieldInfo) o;
        return type == that.type && Objects.equals(analyzer, that.analyzer);
    }

    @Override
    public int hashCode() {
        // Hashes the same two values that equals compares, so equal infos land in the same hash
        // bucket.
        return Objects.hash(type, analyzer);
    }
}
