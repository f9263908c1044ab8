package com.jalvelio.util.setting;

/**
 * Checks a setting's value, returning the value to use for it.
 *
 * @param <T> the setting's type
 */
public interface Validator<T> {
    /**
     * @param value the value read, null when the setting is missing
     * @return the value to use: the default for null
     */
    T validate(T value);
}
