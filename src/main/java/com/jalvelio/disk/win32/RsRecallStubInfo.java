package com.jalvelio.disk.win32;

/**
 * What a recall of a stubbed file needs: how far the file is already hydrated and the block size
 * of the archived content.
 */
class RsRecallStubInfo {
    private final long hydrationEndOffset;
    private final long blockSize;

    RsRecallStubInfo(long hydrationEndOffset, long blockSize) {
        this.hydrationEndOffset = hydrationEndOffset;
        this.blockSize = blockSize;
    }

    long getHydrationEndOffset() {
        return hydrationEndOffset;
    }

    long getBlockSize() {
        return blockSize;
    }
}
