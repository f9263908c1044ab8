package com.talrotro.shared.util;

/**
 * An {@link AutoCloseable} whose close throws no checked exception, for try-with-resources.
 */
public interface NoThrowCloseable extends AutoCloseable {

    @Override
    void close();
}
