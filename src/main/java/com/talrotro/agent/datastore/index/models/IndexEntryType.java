package com.talrotro.agent.datastore.index.models;

/**
 * How a field's values are indexed, stored and sorted.
 */
public enum IndexEntryType {
    /** Analyzed full text, searchable by terms; not sortable. */
    TEXT,
    /** One exact string value. */
    KEYWORD,
    /** Several exact string values. */
    ARRAY_KEYWORD,
    LONG,
    DOUBLE,
    BOOLEAN,
    /** Epoch milliseconds. */
    DATE
}
