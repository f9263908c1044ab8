package com.jalvelio.util.type;

/**
 * Converts values of one type for {@link Cast}: to their stored form, and from any value.
 */
public interface CastInterpreter<T> {
    /** The stored form of the object, e.g. its text. */
    Object toStdValue(T object);

    /**
     * The value converted to T; {@code object} is the current value, null when there is none.
     */
    Object setValue(T object, Object value);
}
