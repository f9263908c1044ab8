package com.jalvelio.indexio;

/**
 * The tag byte that starts each record of the index entry stream.
 */
public enum IndexEntryType {
    NODE(0),
    NODE_LISTING_START(1),
    NODE_LISTING_END(2),
    NODE_END(3),
    ITEM(4),
    LINK(5),
    END_OF_ENTRIES(6);

    private final byte id;

    IndexEntryType(int id) {
        this.id = (byte) id;
    }

    public byte getId() {
        return id;
    }
}
