/*
 * Holds a collection of entries, replacing a null argument with an empty list so getEntries never
 * returns null.
 */
package com.jalvelio.agent.datastore.models;

import java.util.Collection;
import java.util.Collections;

public class CollectionContainer<T> {
    private final Collection<T> entries;

    public CollectionContainer(Collection<T> entries) {
        this.entries = entries != null ? entries : Collections.emptyList();
    }

    public Collection<T> getEntries() {
        return entries;
    }
}
