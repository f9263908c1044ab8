/*
 * Walks a class's supertypes breadth-first: each class taken from the queue adds its own
 * superclass and interfaces to the back, and the seen set stops a type reached by several paths
 * from being queued twice.
 */
package com.jalvelio.util.invoke.reflect;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Walks the supertypes of a class, nearest first: superclasses and interfaces, each once, not the
 * class itself.
 */
public class ClassHierarchyIterator implements Iterator<Class<?>> {
    private final Deque<Class<?>> pending = new ArrayDeque<>();
    /**
     * Holds every type ever queued, not just pending ones, so later walks never queue it again.
     */
    private final Set<Class<?>> seen = new LinkedHashSet<>();

    public ClassHierarchyIterator(Class<?> cls) {
        addSupertypes(cls);
    }

    private void addSupertypes(Class<?> cls) {
        if (cls.getSuperclass() != null && seen.add(cls.getSuperclass())) {
            pending.add(cls.getSuperclass());
        }
        for (Class<?> i : cls.getInterfaces()) {
            if (seen.add(i)) {
                pending.add(i);
            }
        }
    }

    @Override
    public boolean hasNext() {
        return !pending.isEmpty();
    }

    @Override
    public Class<?> next() {
        if (pending.isEmpty()) {
            throw new NoSuchElementException();
        }
        Class<?> next = pending.poll();
        // Supertypes join the back of the queue, so for ArrayList the order begins AbstractList,
        // List, RandomAccess, Cloneable, Serializable before AbstractList's own supertypes.
        addSupertypes(next);
        return next;
    }
}
