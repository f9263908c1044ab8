/*
 * Reads an index stream entry by entry and enforces the same order the writer uses: header, then
 * control markers (node listing start, node end, end of entries), node/item/link entries only
 * between a listing start and end, then footer and close. readEntry reads a type byte, checks the
 * state, and builds each entry with its parent path from the top of parentPath. Node names seen in
 * a listing are kept until the next listing start, which pairs listings with nodes in depth-first
 * order. The callback is told about the header, listing start positions, nodes and the footer as
 * they are read.
 */
package com.jalvelio.indexio;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads index entries sequentially.
 */
public class IndexSequentialReader extends AbstractIndexReader<SequentialIndexDataInput>
    implements IndexEntryReader {
  
  private static final Logger LOGGER = LoggerFactory.getLogger(IndexSequentialReader.class);
  
  /**
   * Position in the expected stream order; once EXPECT_FOOTER or a later state is reached,
   * readEntry returns null without reading.
   */
  private enum State {
    EXPECT_HEADER, EXPECT_CONTROL, EXPECT_ENTRIES, EXPECT_FOOTER, EXPECT_CLOSE, END
  }

  /**
   * Holds only the name used to extend the parent path when this node's listing starts.
   */
  private static class NodeInfo {
    private final String name;

    private NodeInfo(String name) {
      this.name = name;
    }

    public String getName() {
      return this.name;
    }
  }

  /**
   * Names of nodes read in the current listing, in read order; startNode moves them to
   * parentNodeStack.
   */
  private final List<NodeInfo> nodeChildList = new ArrayList<NodeInfo>();

  /**
   * Nodes whose listings have not been read yet; the top is the node the next listing belongs to.
   */
  private final Stack<NodeInfo> parentNodeStack = new Stack<NodeInfo>();

  /**
   * Path of the node whose listing is being read; its top is the parent path for every entry read,
   * and the bottom is the header's index path.
   */
  private final Stack<TreePath> parentPath = new Stack<TreePath>();
  
  private final IndexCallback callback;

  private State state = State.EXPECT_HEADER;

  public IndexSequentialReader(SequentialIndexDataInput input) {
    this(input, NoOpIndexCallback.INSTANCE);
  }

  public IndexSequentialReader(SequentialIndexDataInput input, IndexCallback callback) {
    super(input, new FullExtraMapReader());
    // A null callback is replaced by the no-op one, so later callback calls need no null checks.
    this.callback = (callback == null) ? NoOpIndexCallback.INSTANCE : callback;
  }

  /**
   * Reads the header once and caches it in the header field; later calls return the cached header
   * in any state.
   */
  public IndexHeader header() throws IOException {
    if (header == null) {
      Preconditions.checkState(state == State.EXPECT_HEADER,
          "%s expected, but state is %s", State.EXPECT_HEADER, state);
      final IndexHeader header = super.readHeader();
      Preconditions.checkNotNull(header, "header");
      this.header = header;
      callback.header(header);
      state = State.EXPECT_CONTROL;
    }
    return this.header;
  }

  @Override
  public IndexEntry readEntry() throws IOException {
    if (state == State.EXPECT_FOOTER || state == State.EXPECT_CLOSE || state == State.END) {
      return null;
    }
    // Makes sure the header is read before the first entry, so a caller may call readEntry without
    // calling header() first.
    header();
    // Taken before the type byte, so callback positions point at the start of the entry.
    final long position = input.position();
    final IndexEntryType type = readEntryType();
    switch (type) {
      case NODE_LISTING_START:
        Preconditions.checkState(state == State.EXPECT_CONTROL,
            "%s expected, but state is %s", State.EXPECT_CONTROL, state);
        callback.nodeListingStart(position);
        // Runs before the marker is read, so the marker carries the path of the node being listed.
        startNode();
        final IndexNodeListingStartMarkerEntry entry =
            readNodeListingStart(parentPath.peek());
        state = State.EXPECT_ENTRIES;
        return entry;
      case NODE_END:
        Preconditions.checkState(state == State.EXPECT_CONTROL,
            "%s expected, but state is %s", State.EXPECT_CONTROL, state);
        // Built before endNode pops the path, so the marker carries the path of the node that
        // ends.
        final IndexNodeEndMarkerEntry markerEntry =
            new IndexNodeEndMarkerEntry(parentPath.peek());
        endNode();
        return markerEntry;
      case NODE:
        Preconditions.checkState(state == State.EXPECT_ENTRIES,
            "%s expected, but state is %s", State.EXPECT_ENTRIES, state);
        final IndexNodeCommonEntry nodeCommonEntry = readNode();
        callback.node(position, nodeCommonEntry, nodeCommonEntry.getId());
        return nodeCommonEntry;
      case ITEM:
        Preconditions.checkState(state == State.EXPECT_ENTRIES,
            "%s expected, but state is %s", State.EXPECT_ENTRIES, state);
        return readItem();
      case LINK:
        Preconditions.checkState(state == State.EXPECT_ENTRIES,
            "%s expected, but state is %s", State.EXPECT_ENTRIES, state);
        return readLink();
      case NODE_LISTING_END:
        Preconditions.checkState(state == State.EXPECT_ENTRIES,
            "%s expected, but state is %s", State.EXPECT_ENTRIES, state);
        state = State.EXPECT_CONTROL;
        return new IndexNodeListingEndMarkerEntry(parentPath.peek());
      case END_OF_ENTRIES:
        Preconditions.checkState(state == State.EXPECT_CONTROL,
            "%s expected, but state is %s", State.EXPECT_CONTROL, state);
        state = State.EXPECT_FOOTER;
        // Null here tells the caller that entries are done and footer() is next.
        return null;
      default:
        throw new IllegalStateException("unknown entry type: " + type);
    }
  }

  private IndexNodeCommonEntry readNode() throws IOException {
    IndexNodeCommonEntry nodeCommonEntry = super.readNode(parentPath.peek());
    // The name is recorded so a later listing start can be attributed to this node.
    nodeChildList.add(new NodeInfo(nodeCommonEntry.getName()));
    return nodeCommonEntry;
  }

  /**
   * This method modifies the child node stack and parent path for reading
   * node entries. First add all found nodes in reverse order to the child
   * node stack for future access.
   * If the child node stack is empty, push the index path to the parent path.
   * If not, pop the next node from the child node stack and add it to the
   * parent path.
   */
  private void startNode() throws IOException {
    // Pushing in reverse puts the first child read on top. Example: nodes a, b, c read give stack
    // top a; the next listing start pops a and pushes path/a, and a's own children then land above
    // b and c.
    for (int i = nodeChildList.size() - 1; i >= 0; i--) {
      parentNodeStack.push(nodeChildList.get(i));
    }
    nodeChildList.clear();

    // With no pending child node, the listing is taken to be the root, whose path is the index
    // path from the header.
    if (parentNodeStack.isEmpty()) {
      parentPath.push(header.getIndexPath());
    } else {
      final NodeInfo node = parentNodeStack.pop();
      parentPath.push(parentPath.peek().append(node.name));
    }
  }

  private void endNode() throws IOException {
    // Returns to the parent's path for the next listing or node end.
    parentPath.pop();
  }

  private IndexItemCommonEntry readItem() throws IOException {
    return super.readItem(parentPath.peek());
  }

  private IndexLinkCommonEntry readLink() throws IOException {
    return super.readLink(parentPath.peek());
  }

  /**
   * Allowed only after END_OF_ENTRIES; the footer extra map is read through extraMapReader, whose
   * cache is handed to the callback.
   */
  public IndexFooter footer() throws IOException {
    Preconditions.checkState(state == State.EXPECT_FOOTER,
        "%s expected, but state is %s", State.EXPECT_FOOTER, state);

    long position = input.position();
    ExtraMap extra = extraMapReader.readExtraMap(input);
    IndexFooter footer = new IndexFooter(extra);
    callback.footer(position, footer, extraMapReader.getCache());
    state = State.EXPECT_CLOSE;
    return footer;
  }

  @Override
  public void close() throws IOException {
    // Close is idempotent; unlike the writer, it closes the input in any state without checking
    // it.
    if (state == State.END) {
      return;
    }
    LOGGER.debug("Closing sequential index reader");
    input.close();
    state = State.END;
  }
}
