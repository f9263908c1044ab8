package com.jalvelio.backup;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A position in an iterator: the element there stays current until advance moves on to the next.
 */
class Cursor<T> {
    private final Iterator<? extends T> iterator;
    private T current;
    private boolean finished;

    Cursor(Iterator<? extends T> iterator) {
        this.iterator = iterator;
        advance();
    }

    boolean isFinished() {
        return finished;
    }

    T current() {
        if (finished) {
            throw new NoSuchElementException();
        }
        return current;
    }

    void advance() {
        finished = !iterator.hasNext();
        current = finished ? null : iterator.next();
    }
}
