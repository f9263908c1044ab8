package com.talrotro.agent.datastore.index.models.analyzer;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * How a text field is split into terms: the standard analyzer with optional stop words and a
 * maximum token length (0 keeps Lucene's default).
 */
public class AnalyzerInfo {
    private List<String> stopWords;
    private int maxTokenLength;

    public AnalyzerInfo(List<String> stopWords, int maxTokenLength) {
        this.stopWords = stopWords;
        this.maxTokenLength = maxTokenLength;
    }

    public List<String> getStopWords() {
        return stopWords == null ? Collections.emptyList() : stopWords;
    }

    public int getMaxTokenLength() {
        return maxTokenLength;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AnalyzerInfo)) {
            return false;
        }
        AnalyzerInfo that = (AnalyzerInfo) o;
        return maxTokenLength == that.maxTokenLength && getStopWords().equals(that.getStopWords());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getStopWords(), maxTokenLength);
    }
}
