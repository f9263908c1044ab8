package com.talrotro.agent.datastore.search.models;

import java.util.Collections;
import java.util.List;
import java.util.OptionalInt;

/**
 * A "content" operation: returns the stored values of the matching documents, limited to the
 * named fields (all when none are named), sorted and optionally capped.
 */
public class ContentRequest {
    private List<String> fields;
    private List<Sort> sort;
    private Integer limit;

    public List<String> getFields() {
        return fields == null ? Collections.emptyList() : fields;
    }

    public List<Sort> getSort() {
        return sort == null ? Collections.emptyList() : sort;
    }

    public OptionalInt getLimit() {
        return limit == null ? OptionalInt.empty() : OptionalInt.of(limit);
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
}
