/*
 * Hands out one metadata stream per call, one for each item reader in list order, and returns
 * empty once the readers are used up. Each stream leaves the reader's work until applyTo is
 * called, then merges any extra item the reader returns into the map it is given.
 */
package com.jalvelio.disk.unix;

import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.scan.ItemMetaStream;
import com.jalvelio.scan.ItemStream;
import com.jalvelio.scan.ItemStreamBooleanVisitor;
import com.jalvelio.scan.ItemStreamObjectVisitor;
import com.jalvelio.scan.MetaResult;
import com.jalvelio.scan.ScanItem;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

class UnixItemMetaStream {
    private final ScanItem item;
    /**
     * The list is walked only once through this iterator, so a second pass needs a new instance.
     */
    private final Iterator<UnixItemMetaReader> iter;

    UnixItemMetaStream(final ScanItem item, final List<UnixItemMetaReader> itemMetaReaders) {
        this.item = item;
        this.iter = itemMetaReaders.iterator();
    }

    public Optional<ItemStream> readStream() {
        if (!iter.hasNext())
            return Optional.empty();

        final UnixItemMetaReader reader = iter.next();
        return Optional.of(new ItemMetaStream() {
            @Override
            public boolean isMeta() {
                return true;
            }

            @Override
            public MetaResult applyTo(ExtraMap extraMap) {
                try {
                    Optional<ExtraItem> extraItem = reader.read(item);
                    if (extraItem.isPresent())
                        extraMap = extraMap.put(extraItem.get().key, extraItem.get().value);
                    return new MetaResult(extraMap, 0, 0);
                } catch (IOException ex) {
                    return new MetaResult(extraMap, 1, 0);
                }
            }

            @Override
            public boolean accept(ItemStreamBooleanVisitor visitor) throws IOException {
                return visitor.visit(this);
            }

            @Override
            public <T> T accept(ItemStreamObjectVisitor<T> visitor) throws IOException {
                return visitor.visit(this);
            }

            // The stream holds nothing, so there is nothing to release.
            @Override
            public void close() {
            }
        });
    }
}
