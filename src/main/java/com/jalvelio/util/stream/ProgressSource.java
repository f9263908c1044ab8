package com.jalvelio.util.stream;

/**
 * Where a piece of work stands: the position reached out of a total.
 */
public interface ProgressSource {
    long getPosition();

    long getTotal();
}
