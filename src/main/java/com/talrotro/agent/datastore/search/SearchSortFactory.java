/*
 * Looks up the sort field's type in the index format and maps it to a Lucene sort: LONG and DATE
 * sort as longs, DOUBLE as doubles, ARRAY_KEYWORD by its sorted-set values, any other non-text
 * type as a string, while TEXT fields are refused.
 */
package com.talrotro.agent.datastore.search;

import com.talrotro.agent.datastore.exceptions.InvalidSearchRequestException;
import com.talrotro.agent.datastore.index.models.IndexFieldInfo;
import com.talrotro.agent.datastore.index.models.IndexFormat;
import com.talrotro.agent.datastore.search.models.SearchRequests;
import com.talrotro.agent.datastore.search.models.SortOrder;

import org.apache.lucene.search.SortField;
import org.apache.lucene.search.SortedSetSortField;

/**
 * Builds the Lucene sort of a top-hits search from the doc values each field type is indexed with.
 */
public class SearchSortFactory {
    private final IndexFormat indexFormat;

    public SearchSortFactory(IndexFormat indexFormat) {
        this.indexFormat = indexFormat;
    }

    public SortField create(SearchRequests.Sort sort) {
        IndexFieldInfo info = indexFormat.getFields().get(sort.getField());
        if (info == null) {
            throw new InvalidSearchRequestException("Unknown sort field " + sort.getField());
        }
        // Only DESC reverses; ASC, also used when the order is left out, keeps natural order.
        boolean reverse = sort.getOrder() == SortOrder.DESC;
        switch (info.getType()) {
            case LONG:
            case DATE:
                return new SortField(sort.getField(), SortField.Type.LONG, reverse);
            case DOUBLE:
                return new SortField(sort.getField(), SortField.Type.DOUBLE, reverse);
            case ARRAY_KEYWORD:
                // A multi-valued field sorts each document by its smallest value, the default
                // selector of SortedSetSortField.
                return new SortedSetSortField(sort.getField(), reverse);
            case TEXT:
                throw new InvalidSearchRequestException("Text field " + sort.getField() + " cannot be sorted");
            default:
                return new SortField(sort.getField(), SortField.Type.STRING, reverse);
        }
    }
}
