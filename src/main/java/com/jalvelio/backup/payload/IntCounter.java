package com.jalvelio.backup.payload;

/**
 * A counter of item ids, handing out 0, 1, 2 and so on.
 */
class IntCounter {
    private int next;

    int getAndIncrement() {
        return next++;
    }
}
