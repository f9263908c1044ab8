/*
 * Single-method test on a value of type T.
 */
package com.jalvelio.backup5.updater.util;

public interface Predicate<T>
{
    boolean test(T t);
}
