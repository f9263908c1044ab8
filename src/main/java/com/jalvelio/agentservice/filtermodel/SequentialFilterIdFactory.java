/*
 * Issues filter ids from a shared atomic counter: the first call returns 1 and each later call one
 * more, concurrent callers never share an id, and the result is never empty.
 */
package com.jalvelio.agentservice.filtermodel;

import java.util.OptionalLong;
import java.util.concurrent.atomic.AtomicLong;

public class SequentialFilterIdFactory implements FilterIdFactory {

    private final AtomicLong nextId = new AtomicLong();

    @Override
    public OptionalLong create() {
        return OptionalLong.of(nextId.incrementAndGet());
    }
}
