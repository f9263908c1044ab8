package com.jalvelio.scan;

import java.io.Closeable;
import java.io.IOException;

/**
 * One stream of an item: either its data (ItemDataStream) or a piece of its metadata
 * (ItemMetaStream). Closing it releases what it reads from.
 */
public interface ItemStream extends Closeable {
    boolean isMeta();

    boolean accept(ItemStreamBooleanVisitor visitor) throws IOException;

    <T> T accept(ItemStreamObjectVisitor<T> visitor) throws IOException;
}
