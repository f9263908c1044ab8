/*
 * Holds an immutable, string-keyed set of ExtraData entries. put and putAll return new instances
 * and leave this one unchanged. The shared empty instance comes from empty(), and from of() when
 * given an empty map.
 */
package com.jalvelio.common.extra;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class ExtraMap {

    private final static ExtraMap EMPTY = new ExtraMap();

    private final ImmutableMap<String, ExtraData> map;

    private ExtraMap() {
        this.map = ImmutableMap.of();
    }

    private ExtraMap(final ImmutableMap<String, ExtraData> map) {
        this.map = map;
    }

    public ExtraData get(final String key) {
        return map.get(key);
    }

    public boolean containsKey(final String key) {
        return map.containsKey(key);
    }

    public boolean isEmpty() {
        // True for any instance that holds no entries.
        return map.isEmpty();
    }

    public Iterable<Map.Entry<String, ExtraData>> entries() {
        return map.entrySet();
    }

    public ExtraMap put(final String key, final ExtraData data) {
        final ImmutableMap.Builder<String, ExtraData> builder = ImmutableMap.builder();

        // The new entry goes first and the old entry for the same key is skipped, because the
        // builder rejects duplicate keys. As a result, a replaced key moves to the front of
        // iteration order.
        builder.put(key, data);

        for (final Map.Entry<String, ExtraData> entry : map.entrySet()) {
            if (entry.getKey().equals(key)) {
                continue;
            }
            builder.put(entry);
        }

        return new ExtraMap(builder.build());
    }

    public ExtraMap putAll(final ExtraMap other) {
        final ImmutableMap.Builder<String, ExtraData> builder = ImmutableMap.builder();

        // Entries of other win on shared keys and come first. For example, {a:1, b:2} with {b:3,
        // c:4} gives {b:3, c:4, a:1}.
        builder.putAll(other.map);

        for (final Map.Entry<String, ExtraData> entry : map.entrySet()) {
            if (other.map.containsKey(entry.getKey())) {
                continue;
            }
            builder.put(entry.getKey(), entry.getValue());
        }

        // An empty result here is a new instance, not EMPTY, so test emptiness with isEmpty or
        // equals rather than identity.
        return new ExtraMap(builder.build());
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final ExtraMap extraMap = (ExtraMap) o;

        if (!map.equals(extraMap.map)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    public static ExtraMap empty() {
        return EMPTY;
    }

    public static ExtraMap of(final ImmutableMap<String, ExtraData> map) {
        if (map == null) {
            throw new IllegalArgumentException("map null");
        }

        if (map.isEmpty()) {
            return empty();
        }

        return new ExtraMap(map);
    }

    @Override
    public String toString() {
        return "ExtraMap{" +
                "map=" + map +
                '}';
    }
}
