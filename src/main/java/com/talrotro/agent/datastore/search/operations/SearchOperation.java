package com.talrotro.agent.datastore.search.operations;

import java.util.Map;

import org.apache.lucene.document.Document;

/**
 * One operation of a search: it sees each matching document in turn and gives one keyed result.
 */
public interface SearchOperation {

    void nextDocument(Document doc);

    Map.Entry<String, Object> getResult();
}
