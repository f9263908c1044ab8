package com.jalvelio.agentframework.selection.filters;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The stored form of the named filters: each name with its definition.
 */
public class FilterData implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, String> definitions = new LinkedHashMap<>();

    /** Name to definition, in the order the filters were added. */
    public Map<String, String> getDefinitions() {
        return definitions;
    }
}
