/*
 * An AutoCloseable whose close() declares no checked exception, usable in plain
 * try-with-resources.
 */
package com.jalvelio.backup5.updater;

public interface SleepPreventingContext extends AutoCloseable {

    @Override
    void close();
}
