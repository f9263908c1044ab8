/*
 * Turns an argument list into a T, and may throw a checked exception.
 */
package com.jalvelio.util.invoke.constructs.ex;

import java.util.List;

public interface Func<T> extends ExTransform<List<Object>, T> {
    public T transform(List<Object> input) throws Exception;
}
