/*
 * Reads index entries by seeking in two inputs: the main index stream, and a node index that maps
 * node ids to the byte positions of their listings. header() lazily reads and validates both
 * inputs (magic, version and matching index id) and records where entries begin; roots() and
 * list() call it first. Each listing reader re-seeks the shared main input to its own saved
 * position before every read. A non-empty index path is exposed as a synthetic mount root whose id
 * makes list() read from the first entry.
 */
package com.jalvelio.indexio;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEntryId;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.util.Iterator;
import java.util.UUID;

/**
 * <p>
 * Random access to {@linkplain IndexEntry} by performing seeks.
 * The current implementation performs only limited number of seeks starting from header
 * and using cached positions of node listings and extra map keys.
 * </p>
 */
public class IndexRandomReader extends AbstractIndexReader<RandomAccessIndexDataInput> {

    /**
     * Sentinel id given to the synthetic mount root node; list() recognizes it and reads from
     * entriesPosition instead of the node index.
     */
    public static final int MOUNT_ROOT_ID = Integer.MIN_VALUE;

    private static final long UNKNOWN_POSITION = -1;
    
    private final RandomAccessIndexDataInput nodes;
    
    /**
     * Set by header() to the input position just after the header, where the first entry starts.
     */
    private long entriesPosition = UNKNOWN_POSITION;
    
    private TreePath indexPath;
    
    public IndexRandomReader(ExtraMapReader extraMapReader, RandomAccessIndexDataInput input, RandomAccessIndexDataInput nodes) {
        super(input, extraMapReader);
        Preconditions.checkNotNull(nodes, "nodes");
        this.nodes = nodes;
    }

    public IndexHeader header() throws IOException {
        // The header is read once; later calls return the cached instance without seeking either
        // input.
        if (header == null) {
            input.seek(0);
            IndexHeader header = readHeader();
            Preconditions.checkNotNull(header, "header");
            
            // The node index begins with an 8-byte magic, a 4-byte version and a 16-byte UUID, 28
            // bytes in all, which is where the listing offsets read by
            // findNodeListingStartPosition begin.
            nodes.seek(0);
            long nodesMagic = nodes.readInt64();
            if (nodesMagic != NodeIndexOutput.MAGIC) {
                throw new InvalidNodeIndexMagicException(nodesMagic);
            }
            
            int nodesVersion = nodes.readInt32();
            if (nodesVersion != NodeIndexOutput.VERSION) {
                throw new InvalidNodeIndexVersionException(nodesVersion);
            }
            
            UUID nodesId = nodes.readUuid();
            if (!header.getIndexId().equals(nodesId)) {
                throw new InvalidNodeIndexException("index meta mismatch: index-id=" + header.getIndexId() + " node-index-id=" + nodesId);
            }
            
            // Taken right after readHeader, before anything else moves input, so it points at the
            // first entry.
            entriesPosition = input.position();
            indexPath = header.getIndexPath();
            this.header = header;
        }
        
        return this.header;
    }

    public IndexEntryReader roots() throws IOException {
        header(); // to ensure header and entries position are read
        
        if (!header.getIndexPath().isEmpty()) {
            return new RandomAccessMountReader(header.getIndexPath());
        }
        // The first entry type only selects the kind of reader; the returned listing reader seeks
        // to entriesPosition itself on every read.
        input.seek(entriesPosition);
        IndexEntryType entryType = readEntryType();
        switch (entryType) {
            case NODE_LISTING_START:
            case NODE:
            case ITEM:
            case LINK:
                return new RandomAccessIndexListingReader(indexPath, entriesPosition);
            case END_OF_ENTRIES:
                // An index with no entries yields a reader whose reads return null.
                return () -> null;
            case NODE_LISTING_END:
                throw new IllegalStateException("unexpected entry type: " + entryType);
            default:
                throw new IllegalStateException("unknown entry type: " + entryType);
        }
    }

    public IndexEntryReader list(IndexNodeEntryId node) throws IOException {
        Preconditions.checkNotNull(node, "node");
        Preconditions.checkArgument(node.getId() != -1, "unknown node id %s", node.getId());

        // initialize indexPath, entriesPosition
        header();

        // The mount root has no slot in the node index; its children are the top-level listing at
        // entriesPosition.
        if ((node.getId() == MOUNT_ROOT_ID)){
            return new RandomAccessIndexListingReader(node.getPath(), entriesPosition);
        }
        
        long nodeListingStart = findNodeListingStartPosition(node.getId());
        if (nodeListingStart == UNKNOWN_POSITION) {
            throw new IllegalStateException("listing start not found for node: " + node.getId());
        } 
        
        return new RandomAccessIndexListingReader(node.getPath(), nodeListingStart);
    }
    
    // node listing start positions are stored as 8-byte entries after a 28-byte node index header
    private long findNodeListingStartPosition(int id) throws IOException {
        // Each node id owns one 8-byte slot after the header; for example, id 5 reads the long at
        // 5 * 8 + 28 = 68. A stored -1 equals UNKNOWN_POSITION and makes list() throw.
        nodes.seek(id * 8 + 28);
        return nodes.readInt64();
    }

    /**
     * The caller supplies the footer offset, for example from IndexRandomAccessInfo; only an extra
     * map is read there.
     */
    public IndexFooter footer(long footerPosition) throws IOException {
        input.seek(footerPosition);
        return new IndexFooter(extraMapReader.readExtraMap(input));
    }

    @Override
    public void close() throws IOException {
        // The finally block closes the node index even when closing the main input throws.
        try {
            input.close();
        } finally {
            nodes.close();
        }
    }

    private static class RandomAccessMountReader implements IndexEntryReader {

        private final Iterator<IndexNodeCommonEntry> roots;
        
        private RandomAccessMountReader(TreePath indexPath) {
            Preconditions.checkArgument(!indexPath.isEmpty(), "index path must not be empty");
            // A single-element iterator, so readEntry returns the mount root once and null on
            // every later call.
            roots = Iterators.<IndexNodeCommonEntry>singletonIterator(new IndexNodeCommonEntry(
                    MOUNT_ROOT_ID, indexPath, 0, 0, ExtraMap.empty()));
        }
        
        @Override
        public IndexEntry readEntry() throws IOException {
            return roots.hasNext() ? roots.next() : null;
        }
    }
    
    private enum NodeListingState {
        START,
        ENTRIES,
        END
    }
    
    private class RandomAccessIndexListingReader implements IndexEntryReader {
        private final TreePath parentPath;
        /**
         * Byte offset of the next unread entry, updated after each returned entry so the next call
         * can seek back to it.
         */
        private long position;
        private NodeListingState state = NodeListingState.START;

        private RandomAccessIndexListingReader(TreePath parentPath, long position) {
            this.parentPath = parentPath;
            this.position = position;
        }

        @SuppressFBWarnings(value = "SF_SWITCH_FALLTHROUGH", justification = "by design START should fall through to ENTRIES")
        @Override
        public IndexEntry readEntry() throws IOException {
            // Seeking first is required because other readers or calls on the enclosing reader may
            // have moved the shared input since the last read.
            input.seek(position);

            switch (state) {
                case START:
                    // The first call must find and consume the listing start marker, then falls
                    // through to read the first entry within the same call.
                    IndexEntryType type = readEntryType();

                    if(type != IndexEntryType.NODE_LISTING_START) {
                        throw new IllegalStateException("node listing start expected, but found " + type);
                    }

                    readNodeListingStart(parentPath);
                    state = NodeListingState.ENTRIES;
                case ENTRIES:
                    type = readEntryType();
                    switch (type) {
                        // The start of another listing, a listing end, a node end or the end of
                        // entries all terminate this listing; from then on, calls return null
                        // without reading.
                        case NODE_LISTING_START:
                        case END_OF_ENTRIES:
                        case NODE_LISTING_END:
                        case NODE_END:
                            state = NodeListingState.END;
                            return null;
                        case NODE:
                            IndexNodeCommonEntry node = readNode(parentPath);
                            // Saving the position after the entry lets the next call resume
                            // exactly here.
                            position = input.position();
                            return node;
                        case ITEM:
                            IndexItemCommonEntry base = readItem(parentPath);
                            position = input.position();
                            return base;
                        case LINK:
                            IndexLinkCommonEntry link = readLink(parentPath);
                            position = input.position();

                            return link;
                        default:
                            throw new IllegalArgumentException("unknown entry type: " + type);
                    }

                case END:
                    return null;
                default:
                    throw new IllegalArgumentException("unknown state: " + state);
            }
        }
    }
}
