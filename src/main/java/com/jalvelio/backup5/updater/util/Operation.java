package com.jalvelio.backup5.updater.util;

/**
 * An action on one value, such as printing a message.
 */
@FunctionalInterface
public interface Operation<T>
{
    void perform(T value);
}
