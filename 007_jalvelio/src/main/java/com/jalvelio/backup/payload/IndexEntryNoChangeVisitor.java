/*
 * Carries one entry from the previous index into the new index as unchanged, taking its path from
 * the current scan entry and, for items, copying the old cache entry under a new id. Each instance
 * holds a single scan entry, so the visit method that fires must match its kind: items cast it to
 * ScanItem, links to ScanNodeLink, nodes to ScanNode and listing starts to ScanNodeListingStart,
 * and a mismatch throws ClassCastException. Items keep their recorded state while links and nodes
 * are written as UNCHANGED. IO failures become unchecked payload exceptions, with interruptions
 * kept as their own type.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.backup.PayloadInterruptedException;
import com.jalvelio.backup.PayloadProduceException;
import com.jalvelio.index.IndexEntryState;
import com.jalvelio.index.IndexEntryVisitor;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.jalvelio.indexio.IndexOutput;
import com.jalvelio.scan.ScanEntry;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.ScanNode;
import com.jalvelio.scan.ScanNodeLink;
import com.jalvelio.scan.ScanNodeListingStart;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.function.Function;

import javax.annotation.Nonnull;

class IndexEntryNoChangeVisitor implements IndexEntryVisitor {
    private final IntCounter                     itemCounter;
    private final IndexOutput indexWriter;
    private final ScanEntry                      scanEntry;
    /**
     * Maps the visited item to the previous index entry whose thumbprint and id locate the old
     * cache entry; its result is dereferenced straight away, so it must not return null.
     */
    private final Function<IndexItemCommonEntry, IndexItemCommonEntry> cacheEntryFunction;
    /**
     * The manager reads cache entries forward by item id and discards lower ones, so items must be
     * visited in ascending order of previous id; a lookup for an id it has already passed returns
     * nothing and no cache entry is copied.
     */
    private final CacheEntryManager cacheEntryManager;

    IndexEntryNoChangeVisitor(
            @Nonnull CacheEntryManager cacheEntryManager
            , @Nonnull IntCounter itemCounter
		    , @Nonnull IndexOutput indexWriter
		    , @Nonnull ScanEntry scanEntry
		    , Function<IndexItemCommonEntry, IndexItemCommonEntry> cacheEntryFunction
    ) {
        this.cacheEntryManager = cacheEntryManager;
        this.itemCounter = itemCounter;
        this.indexWriter = indexWriter;
        this.scanEntry = scanEntry;
        this.cacheEntryFunction = cacheEntryFunction;
    }

    public
    void visit( IndexItemCommonEntry indexItem ) {
        try {
            // The counter's id names both the copied cache entry and the written item, which keeps
            // the cache and index ids aligned.
            int currentId = itemCounter.getAndIncrement();
            IndexItemCommonEntry previousEntry = cacheEntryFunction.apply( indexItem );
            // When no cache entry is found, for example with a NONE or EMBEDDED hash or no cache
            // reader, copy returns empty and the item is still written under its new id.
            cacheEntryManager.copy( previousEntry.getThumbprint(), previousEntry.getId(), currentId );

            ScanItem scanItem = (ScanItem) scanEntry;
            // Timestamps, size, data format, thumbprint and extra data all come from the old index
            // entry; only the id and path are new.
            IndexItemCommonEntry item = new IndexItemCommonEntry(
                    currentId, scanItem.getPath(), indexItem.getChangeTime(), indexItem.getLastModified(),
                    indexItem.getLastAccessed(), indexItem.getScannedSize(), indexItem.getDataFormat(),
                    indexItem.getThumbprint(), indexItem.getExtra()
            ).state( indexItem.getState() );
            indexWriter.writeItem( item );
        }
        catch( InterruptedIOException e ) {
            throw new PayloadInterruptedException( e );
        }
        catch( IOException e ) {
            throw new PayloadProduceException( e );
        }
    }

    public
    void visit( IndexLinkCommonEntry indexLink ) {
        ScanNodeLink scanLink = (ScanNodeLink) scanEntry;
        // Only the path comes from the scan; times and extra data are kept from the old index
        // link.
        IndexLinkCommonEntry link = new IndexLinkCommonEntry(
				scanLink.getPath(), indexLink.getChangeTime(), indexLink.getLastModified(),
				indexLink.getLastAccessed(), indexLink.getExtra()
        ).state( IndexEntryState.UNCHANGED );
        try {
            indexWriter.writeLink( link );
        }
        catch( InterruptedIOException e ) {
            throw new PayloadInterruptedException( e );
        }
        catch( IOException e ) {
            throw new PayloadProduceException( e );
        }
    }

    public
    void visit( IndexNodeCommonEntry indexNode ) {
        ScanNode scanNode = (ScanNode) scanEntry;
        // Unlike links, nodes take their times and extra data from the current scan node, not from
        // the old index entry.
        IndexNodeCommonEntry node = new IndexNodeCommonEntry(
				scanNode.getPath(), scanNode.getChangeTime(), scanNode.getLastModified(),
				scanNode.getLastAccessed(), scanNode.getExtra()
        ).state( IndexEntryState.UNCHANGED );
        try {
            indexWriter.writeNode( node );
        }
        catch( InterruptedIOException e ) {
            throw new PayloadInterruptedException( e );
        }
        catch( IOException e ) {
            throw new PayloadProduceException( e );
        }
    }

    @Override
    public void visit( IndexNodeListingStartMarkerEntry entry ) {
        try {
            // The start marker needs only the scan path and extra data, and the end markers below
            // carry no data at all.
            ScanNodeListingStart scanListingStart = (ScanNodeListingStart) scanEntry;
            indexWriter.writeNodeListingStart(
                    new IndexNodeListingStartMarkerEntry(
                            scanListingStart.getPath(), scanListingStart.getExtra()
                    )
            );
        }
        catch( InterruptedIOException e ) {
            throw new PayloadInterruptedException( e );
        }
        catch( IOException e ) {
            throw new PayloadProduceException( e );
        }
    }

    @Override
    public void visit( IndexNodeListingEndMarkerEntry entry ) {
        try {
            indexWriter.writeNodeListingEnd();
        }
        catch( InterruptedIOException e ) {
            throw new PayloadInterruptedException( e );
        }
        catch( IOException e ) {
            throw new PayloadProduceException( e );
        }
    }

    @Override
    public void visit( IndexNodeEndMarkerEntry entry ) {
        try {
            indexWriter.writeNodeEnd();
        }
        catch( InterruptedIOException e ) {
            throw new PayloadInterruptedException( e );
        }
        catch( IOException e ) {
            throw new PayloadProduceException( e );
        }
    }
}
