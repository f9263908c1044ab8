/*
 * Implements every callback method with an empty body, for sequential reads or writes that need no
 * positions. It holds no state, so one shared instance serves every use.
 */
package com.jalvelio.indexio;

import com.jalvelio.index.IndexNodeCommonEntry;

/**
 * A callback that ignores everything.
 */
final class NoOpIndexCallback implements IndexCallback {
    static final NoOpIndexCallback INSTANCE = new NoOpIndexCallback();

    private NoOpIndexCallback() {
    }

    @Override
    public void header(IndexHeader header) {
    }

    @Override
    public void node(long position, IndexNodeCommonEntry node, int id) {
    }

    @Override
    public void nodeListingStart(long position) {
    }

    @Override
    public void footer(long position, IndexFooter footer, ExtraMapCache extraCache) {
    }
}
