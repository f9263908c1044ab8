package com.jalvelio.agentframework.settings;

/**
 * A setting: its key, type, default and check.
 *
 * @param <T> the type of its values
 */
public interface Option<T> {
    String getKey();

    Class<?> getType();

    T getDefaultValue();

    /** The value to use for the given one: the default for null. */
    T validate(T value);
}
