package com.jalvelio.util.invoke.itql;

import com.jalvelio.util.invoke.constructs.Operation;
import com.jalvelio.util.invoke.constructs.Transform;

import java.util.List;

/**
 * A query over a sequence; the steps are lazy until the sequence is walked.
 */
public interface IterableI<T> extends Iterable<T> {
    /** The values for which the filter gives true. */
    IterableI<T> where(Transform<? super T, Boolean> filter);

    <R> IterableI<R> select(Transform<? super T, ? extends R> transform);

    /** The values as the given type; a value of another type fails with ClassCastException. */
    <R> IterableI<R> cast(Class<R> type);

    /** Runs the operation on every value. */
    void perform(Operation<? super T> operation);

    List<T> toList();

    /** The values' string forms joined by the separator. */
    StringBuilder concat(String separator);
}
