package com.jalvelio.common.utils;

import static com.google.common.base.Preconditions.checkNotNull;

import java.util.function.Supplier;

/**
 * Makes an object on first use and hands out the same one until reset.
 */
public class EntityCacheProvider<T> implements Supplier<T> {

    private final Supplier<T> factory;
    private T entity;

    public EntityCacheProvider(Supplier<T> factory) {
        this.factory = checkNotNull(factory, "factory");
    }

    @Override
    public synchronized T get() {
        if (entity == null) {
            entity = factory.get();
        }
        return entity;
    }

    /** Drops the object, so the next get makes a new one. */
    public synchronized void reset() {
        entity = null;
    }
}
