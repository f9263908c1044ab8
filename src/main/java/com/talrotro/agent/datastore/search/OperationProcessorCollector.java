/*
 * Lucene sets each index segment with doSetNextReader before passing that segment's matches to
 * collect, whose doc ids are segment-relative; the stored fields are therefore swapped per segment
 * and every match is loaded once, then given to the operations in list order.
 */
package com.talrotro.agent.datastore.search;

import com.talrotro.agent.datastore.search.operations.SearchOperation;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.SimpleCollector;

/**
 * Hands the stored document of every match to each operation, in index order and unscored.
 */
public class OperationProcessorCollector extends SimpleCollector {
    private final List<SearchOperation> operations;
    private StoredFields storedFields;

    public OperationProcessorCollector(List<SearchOperation> operations) {
        this.operations = operations;
    }

    @Override
    protected void doSetNextReader(LeafReaderContext context) throws IOException {
        // Must be refreshed per segment: reading a doc id through another segment's stored fields
        // would load the wrong document.
        storedFields = context.reader().storedFields();
    }

    @Override
    public void collect(int doc) throws IOException {
        Document document = storedFields.document(doc);
        operations.forEach(op -> op.nextDocument(document));
    }

    @Override
    public ScoreMode scoreMode() {
        return ScoreMode.COMPLETE_NO_SCORES;
    }
}
