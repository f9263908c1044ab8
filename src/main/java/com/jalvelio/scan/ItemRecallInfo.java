package com.jalvelio.scan;

/**
 * Progress of recalling an archived item: the block to recall next and the offset within it.
 */
public class ItemRecallInfo {
    private final long blockIndex;
    private final long blockOffset;

    public ItemRecallInfo(long blockIndex, long blockOffset) {
        this.blockIndex = blockIndex;
        this.blockOffset = blockOffset;
    }

    public long getBlockIndex() {
        return blockIndex;
    }

    public long getBlockOffset() {
        return blockOffset;
    }

    @Override
    public String toString() {
        return "ItemRecallInfo{blockIndex=" + blockIndex + ", blockOffset=" + blockOffset + '}';
    }
}
