package com.talrotro.agent.datastore.database.analyzers;

import com.talrotro.agent.datastore.index.models.analyzer.AnalyzerInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.DelegatingAnalyzerWrapper;
import org.apache.lucene.analysis.standard.StandardAnalyzer;

/**
 * The analyzer of one index writer: each field uses the analyzer its session declared, and the
 * standard analyzer otherwise. The fields can be changed while the writer is open.
 */
public class AnalyzerController extends DelegatingAnalyzerWrapper {
    private final Analyzer defaultAnalyzer = new StandardAnalyzer();
    private final Map<String, Analyzer> fieldAnalyzers = new ConcurrentHashMap<>();

    public AnalyzerController() {
        super(PER_FIELD_REUSE_STRATEGY);
    }

    public void setAnalyzers(Map<String, AnalyzerInfo> analyzers) {
        analyzers.forEach((field, info) -> fieldAnalyzers.put(field, create(info)));
    }

    @Override
    protected Analyzer getWrappedAnalyzer(String fieldName) {
        return fieldAnalyzers.getOrDefault(fieldName, defaultAnalyzer);
    }

    private static Analyzer create(AnalyzerInfo info) {
        StandardAnalyzer analyzer = new StandardAnalyzer(new CharArraySet(info.getStopWords(), true));
        if (info.getMaxTokenLength() > 0) {
            analyzer.setMaxTokenLength(info.getMaxTokenLength());
        }
        return analyzer;
    }
}
