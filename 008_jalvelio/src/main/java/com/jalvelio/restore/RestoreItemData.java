package com.jalvelio.restore;

import com.jalvelio.payload.PayloadEntryReader;

/**
 * The stored data of one item to restore, read chunk by chunk.
 */
public interface RestoreItemData extends PayloadEntryReader {
}
