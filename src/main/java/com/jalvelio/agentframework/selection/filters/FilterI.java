package com.jalvelio.agentframework.selection.filters;

/**
 * A named file name filter defined by wildcard patterns, e.g. "*.doc;*.txt".
 */
public interface FilterI {
    String getName();

    void setName(String name);

    String getDefinition();

    void setDefinition(String definition);

    boolean hasDefinition();

    /** Adds the patterns of the given definition that this one lacks. */
    void mergeDefinition(String newDefinition);

    /** Merges the other filter's definition into this one; returns this. */
    FilterI mergeWith(FilterI filter);

    boolean allowsThrough(String file);

    Passages getPassages();

    NativeFilenameFilter getFilenameFilter();
}
