package com.jalvelio.backup.statistics;

/**
 * Times one activity until it is closed.
 */
@FunctionalInterface
public interface Tracker extends AutoCloseable {
    @Override
    void close();
}
