package com.talrotro.agent.datastore.utils;

import org.apache.lucene.index.IndexableField;

public final class IndexFieldReader {

    private IndexFieldReader() {
    }

    /**
     * The stored value as text: the string of a text or keyword field, the number of a numeric one.
     */
    public static String getValue(IndexableField field) {
        String value = field.stringValue();
        if (value != null) {
            return value;
        }
        Number number = field.numericValue();
        return number != null ? number.toString() : null;
    }
}
