/*
 * Converts each batch of entries into Lucene documents and adds them to one writer in a single
 * addDocuments call. The map of field functions decides which entry keys become fields. update
 * shares the writer with a new map, so a session's fields can change without reopening the index.
 */
package com.talrotro.agent.datastore.index;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexableField;

/**
 * Turns the entries of one write session into Lucene documents, using one value function per
 * declared field. Values of undeclared fields are skipped.
 */
public class IndexSessionService {
    private final IndexWriter indexWriter;
    private final Map<String, BiFunction<String, Object, Stream<IndexableField>>> indexValueFunctionMap;

    public IndexSessionService(IndexWriter indexWriter,
                               Map<String, BiFunction<String, Object, Stream<IndexableField>>> indexValueFunctionMap) {
        this.indexWriter = indexWriter;
        this.indexValueFunctionMap = indexValueFunctionMap;
    }

    /**
     * The same writer with another field list.
     */
    public IndexSessionService update(Map<String, BiFunction<String, Object, Stream<IndexableField>>> functionMap) {
        return new IndexSessionService(indexWriter, functionMap);
    }

    /**
     * Each entry becomes one document even when none of its keys is declared, which gives an empty
     * document. For example, {"name":"a","size":3,"x":1} with name as KEYWORD and size as LONG
     * yields 2 + 3 fields, and x is skipped.
     */
    public void index(Collection<Map<String, Object>> entries) throws IOException {
        List<Document> documents = new ArrayList<>(entries.size());
        for (Map<String, Object> entry : entries) {
            Document document = new Document();
            entry.forEach((name, value) -> {
                BiFunction<String, Object, Stream<IndexableField>> function = indexValueFunctionMap.get(name);
                if (function != null && value != null) {
                    function.apply(name, value).forEach(document::add);
                }
            });
            documents.add(document);
        }
        // The added documents become visible to searchers only after the session manager commits
        // the writer.
        indexWriter.addDocuments(documents);
    }

    /**
     * Package-private so that the session manager can commit, close or roll back the writer.
     */
    IndexWriter getIndexWriter() {
        return indexWriter;
    }
}
