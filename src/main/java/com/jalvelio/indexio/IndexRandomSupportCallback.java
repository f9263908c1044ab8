package com.jalvelio.indexio;

import com.jalvelio.index.IndexNodeCommonEntry;
import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

/**
 * Builds the node index and the random access info of an index while it is read or written
 * sequentially. Listing starts are matched to nodes as the sequential reader does: the first
 * belongs to the root, and each later one to the next node in depth-first order.
 */
public class IndexRandomSupportCallback implements IndexCallback, Closeable {
    private final NodeIndexOutput nodesOutput;
    private final List<Integer> listedNodes = new ArrayList<>();
    private final Deque<Integer> pendingNodes = new ArrayDeque<>();
    private boolean rootListed;
    private UUID indexId;
    private IndexRandomAccessInfo randomAccessInfo;

    public IndexRandomSupportCallback(NodeIndexOutput nodesOutput) {
        this.nodesOutput = Preconditions.checkNotNull(nodesOutput, "nodesOutput");
    }

    @Override
    public void header(IndexHeader header) throws IOException {
        indexId = header.getIndexId();
        nodesOutput.writeHeader(indexId);
    }

    @Override
    public void node(long position, IndexNodeCommonEntry node, int id) throws IOException {
        listedNodes.add(id);
        nodesOutput.writeNode(id);
    }

    @Override
    public void nodeListingStart(long position) throws IOException {
        for (int i = listedNodes.size() - 1; i >= 0; i--) {
            pendingNodes.push(listedNodes.get(i));
        }
        listedNodes.clear();
        if (!rootListed) {
            rootListed = true;
            return;
        }
        Preconditions.checkState(!pendingNodes.isEmpty(), "listing start at %s without a node", position);
        nodesOutput.writeListingStart(pendingNodes.pop(), position);
    }

    @Override
    public void footer(long position, IndexFooter footer, ExtraMapCache extraCache) {
        Preconditions.checkState(indexId != null, "footer before header");
        randomAccessInfo = new IndexRandomAccessInfo(indexId, position, extraCache);
    }

    /** Known once the footer has been passed. */
    public IndexRandomAccessInfo getRandomAccessInfo() {
        Preconditions.checkState(randomAccessInfo != null, "index footer not reached");
        return randomAccessInfo;
    }

    @Override
    public void close() {
        listedNodes.clear();
        pendingNodes.clear();
    }
}
