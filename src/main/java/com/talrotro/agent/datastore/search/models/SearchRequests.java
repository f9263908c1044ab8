package com.talrotro.agent.datastore.search.models;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.List;

/**
 * One search of an index: the filters that select documents (all must match), how many top hits
 * to visit in which order (size 0 visits every match), and the operations run over the hits.
 * Each operation is a JSON object whose "type" names it ("content", "count" or "group").
 */
public class SearchRequests {
    private int schemaVersion;
    private String indexName;
    private int size;
    private List<Sort> sort;
    private List<Filter> filters;
    private List<JsonObject> operations;

    public int getSchemaVersion() {
        return schemaVersion;
    }

    public String getIndexName() {
        return indexName;
    }

    public int getSize() {
        return size;
    }

    public List<Sort> getSort() {
        return sort == null ? Collections.emptyList() : sort;
    }

    public List<Filter> getFilters() {
        return filters == null ? Collections.emptyList() : filters;
    }

    public List<JsonObject> getOperations() {
        return operations == null ? Collections.emptyList() : operations;
    }

    public static class Sort {
        private String field;
        private SortOrder order;

        public String getField() {
            return field;
        }

        public SortOrder getOrder() {
            return order == null ? SortOrder.ASC : order;
        }
    }

    /**
     * One condition on a field: {@code values} matches any of the given values (terms of a text
     * field), {@code prefix} a value prefix, {@code from}/{@code to} an inclusive range of a
     * numeric or date field (either end may be left out). {@code negate} excludes the matches.
     */
    public static class Filter {
        private String field;
        private List<String> values;
        private String prefix;
        private String from;
        private String to;
        private boolean negate;

        public String getField() {
            return field;
        }

        public List<String> getValues() {
            return values == null ? Collections.emptyList() : values;
        }

        public String getPrefix() {
            return prefix;
        }

        public String getFrom() {
            return from;
        }

        public String getTo() {
            return to;
        }

        public boolean isNegate() {
            return negate;
        }
    }
}
