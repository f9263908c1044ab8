/*
 * Wraps a source iterable and builds queries on it: where, select and cast each return a new Itq
 * over a lazy Guava view, so nothing runs until perform, toList, concat or an iterator walks it.
 * Every from overload sends its source on to the iterable overload, which turns null into an empty
 * list, so source is never null.
 */
package com.jalvelio.util.invoke.itql;

import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.invoke.constructs.Pair;
import com.jalvelio.util.invoke.constructs.Transform;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Starts queries ({@link IterableI}) over arrays, iterables, iterators and maps. A null source is
 * an empty sequence.
 */
public final class Itq<T> implements IterableI<T> {
    private final Iterable<T> source;

    private Itq(Iterable<T> source) {
        this.source = source;
    }

    public static <T> IterableI<T> from(Iterable<T> source) {
        // The one place null becomes empty; the other overloads pass null through to here.
        return new Itq<>(source != null ? source : Collections.<T>emptyList());
    }

    @SafeVarargs
    public static <T> IterableI<T> from(T... source) {
        // Arrays.asList wraps the array without copying, so later changes to the array show in the
        // query.
        return from(source != null ? Arrays.asList(source) : null);
    }

    /** Walks the iterator at once, so the query can be walked more than once. */
    public static <T> IterableI<T> from(Iterator<T> source) {
        // The copy drains the iterator now; without it a second walk would find it spent.
        return from(source != null ? ImmutableList.copyOf(source) : null);
    }

    /** The map's entries as pairs of key and value. */
    public static <K, V> IterableI<Pair<K, V>> from(Map<K, V> source) {
        // The entry view is lazy, so the pairs reflect the map as it is when walked.
        return from(source != null
                ? Iterables.transform(source.entrySet(), e -> new Pair<>(e.getKey(), e.getValue()))
                : null);
    }

    @Override
    public Iterator<T> iterator() {
        return source.iterator();
    }

    @Override
    public IterableI<T> where(Transform<? super T, Boolean> filter) {
        // A filter result of null or false drops the value; only Boolean.TRUE keeps it.
        return new Itq<>(Iterables.filter(source, v -> Boolean.TRUE.equals(filter.transform(v))));
    }

    @Override
    public <R> IterableI<R> select(Transform<? super T, ? extends R> transform) {
        // The transform runs again on every walk of the result.
        return new Itq<R>(Iterables.transform(source, transform::transform));
    }

    @Override
    public <R> IterableI<R> cast(Class<R> type) {
        // The cast happens during the walk, so a wrong-type value fails there rather than here.
        return new Itq<R>(Iterables.transform(source, type::cast));
    }

    @Override
    public void perform(Operation<? super T> operation) {
        for (T value : source) {
            operation.perform(value);
        }
    }

    @Override
    public List<T> toList() {
        return Lists.newArrayList(source);
    }

    @Override
    public StringBuilder concat(String separator) {
        StringBuilder sb = new StringBuilder();
        // The separator goes before every value but the first: a, b, c with ", " gives "a, b, c";
        // an empty source gives an empty builder.
        String sep = "";
        for (T value : source) {
            sb.append(sep).append(value);
            sep = separator;
        }
        return sb;
    }
}
