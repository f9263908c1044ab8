/*
 * Checks that index write calls arrive in a well-formed nesting order, then passes each one
 * unchanged to the wrapped IndexOutput; the first call that breaks the order throws
 * InvalidIndexFormatException. A stack holds one NodeInfo for each node listing that has started
 * but not yet ended. writeNodeListingStart pushes onto it, writeNodeEnd pops from it, and node,
 * item and link writes are checked against the path of the top entry. Each listing counts the
 * nodes written into it and the child listings opened for them, and the two counts must agree when
 * it ends. Every check runs before delegation, so a rejected call never reaches the wrapped
 * output.
 */
package com.jalvelio.indexio;

import com.jalvelio.common.TreePath;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StrictIndexOutput implements IndexOutput
{
  private static final Logger LOGGER = LoggerFactory.getLogger(StrictIndexOutput.class);

  private final IndexOutput output;

  /**
   * Bookkeeping for one listing. nodesStarted counts writeNode calls under this listing,
   * nodesCompleted counts the child listings opened beneath it, and nle records whether its
   * listing end has been written.
   */
  private static class NodeInfo
  {
    private final TreePath path;
    private int nodesStarted;
    private int nodesCompleted;
    private boolean nle;

    public NodeInfo(TreePath path)
    {
      this.path = path;
    }

    public TreePath getPath()
    {
      return path;
    }

    public int getNodesStarted()
    {
      return nodesStarted;
    }

    public void nodeStarted()
    {
      nodesStarted++;
    }

    public int getNodesCompleted()
    {
      return nodesCompleted;
    }

    public void nodeCompleted()
    {
      nodesCompleted++;
    }

    public boolean isNodeListingEndWritten()
    {
      return nle;
    }

    public void setNodeListingEndWritten(boolean nle)
    {
      this.nle = nle;
    }
  }

  /**
   * Open listings, innermost last; it is empty before the first listing start and again after the
   * matching final node end.
   */
  private final List<NodeInfo> stack = Lists.newArrayList();
  /**
   * Set by writeHeader and used only in trace messages; it stays null if no header was written.
   */
  private TreePath indexPath;

  public StrictIndexOutput(IndexOutput output)
  {
    this.output = output;
  }

  @Override
  public void writeHeader(IndexHeader header) throws IOException
  {
    LOGGER.trace("header {}", header.getIndexPath());
    indexPath = header.getIndexPath();
    output.writeHeader(header);
  }

  @Override
  public boolean isEmpty()
  {
    return output.isEmpty();
  }

  private String formatPath(TreePath parentPath)
  {
    return parentPath.getFullPath(Joiner.on(File.separatorChar));
  }

  /**
   * head and pop throw the same error on an empty stack, so any entry, listing end or node end
   * written outside a listing is rejected.
   */
  private NodeInfo head()
  {
    if (stack.isEmpty())
    {
      throw new InvalidIndexFormatException("missing node listing start");
    }
    return stack.get(stack.size() - 1); // return last element
  }

  private NodeInfo pop()
  {
    if (stack.isEmpty())
    {
      throw new InvalidIndexFormatException("missing node listing start");
    }
    return stack.remove(stack.size() - 1); // return last element
  }

  @Override
  public void writeNodeListingStart(IndexNodeListingStartMarkerEntry entry) throws IOException
  {
    LOGGER.trace("node listing start {}", entry.getPath());
    // The first listing has no parent to charge. Each later listing counts as the child of one
    // node the parent already wrote. With nodes A and B written (started 2), the listings for A
    // and B bring completed to 1 and then 2, and a third listing makes it 3 and throws. The
    // counter is raised before the check.
    if (!stack.isEmpty())
    {
      NodeInfo parentInfo = head();

      parentInfo.nodeCompleted();

      if (parentInfo.getNodesCompleted() > parentInfo.getNodesStarted())
      {
        throw new InvalidIndexFormatException("extra node listing '" + formatPath(entry.getPath()) +
                                              "' for parent '" + formatPath(parentInfo.getPath()) + "'");
      }
    }

    NodeInfo nodeInfo = new NodeInfo(entry.getPath());

    stack.add(nodeInfo);

    output.writeNodeListingStart(entry);
  }

  @Override
  public void writeNode(IndexNodeCommonEntry node) throws IOException
  {
    LOGGER.trace("node {}", node.getPath());

    // The open listing's path must be the parent of the node. The node is then counted, so its
    // parent expects one child listing for it before its node end.
    NodeInfo parentInfo = head();

    if (!parentInfo.getPath().isParentOf(node.getPath()))
    {
      throw new InvalidIndexFormatException("invalid parent '" + formatPath(parentInfo.getPath()) + "' for node '" + formatPath(node.getPath()) + "'");
    }

    parentInfo.nodeStarted();

    output.writeNode(node);
  }

  @Override
  public void writeItem(IndexItemCommonEntry item) throws IOException
  {
    LOGGER.trace("item {}", item.getPath());

    // Items and links are only checked for their parent and are not counted, so they need no child
    // listing of their own.
    NodeInfo parentInfo = head();

    if (!parentInfo.getPath().isParentOf(item.getPath()))
    {
      throw new InvalidIndexFormatException("invalid parent '" + formatPath(parentInfo.getPath()) + "' for item '" + formatPath(item.getPath()) + "'");
    }

    output.writeItem(item);
  }

  @Override
  public void writeLink(IndexLinkCommonEntry link) throws IOException
  {
    LOGGER.trace("link {}", link.getPath());

    NodeInfo parentInfo = head();

    if (!parentInfo.getPath().isParentOf(link.getPath()))
    {
      throw new InvalidIndexFormatException("invalid parent '" + formatPath(parentInfo.getPath()) + "' for link '" + formatPath(link.getPath()) + "'");
    }

    output.writeLink(link);
  }

  @Override
  public void writeNodeListingEnd() throws IOException
  {
    // This uses head, not pop: the listing stays open until node end pops it, and a second listing
    // end before that is rejected as a duplicate.
    NodeInfo nodeInfo = head();

    LOGGER.trace("node listing end {}", nodeInfo.getPath());

    if (nodeInfo.isNodeListingEndWritten())
    {
      throw new InvalidIndexFormatException("duplicate node listing end for '" + formatPath(nodeInfo.getPath()) + "'");
    }

    nodeInfo.setNodeListingEndWritten(true);

    output.writeNodeListingEnd();
  }

  @Override
  public void writeNodeEnd() throws IOException
  {
    NodeInfo nodeInfo = pop();

    LOGGER.trace("node end {}", nodeInfo.getPath());

    // A node end needs its listing end first, and every node written in the listing must have had
    // its own listing opened; for example, started 2 with completed 1 throws.
    if (!nodeInfo.isNodeListingEndWritten())
    {
      throw new InvalidIndexFormatException("missing node listing end");
    }

    if (nodeInfo.getNodesStarted() != nodeInfo.getNodesCompleted())
    {
      throw new InvalidIndexFormatException("missing node listing for parent '" + formatPath(nodeInfo.getPath()) + "'");
    }

    output.writeNodeEnd();
  }

  @Override
  public void writeEndOfEntries() throws IOException
  {
    LOGGER.trace("end of entries {}", indexPath);

    // Every listing must have been closed by a node end before entries can end.
    if (!stack.isEmpty())
    {
      throw new InvalidIndexFormatException("missing node end");
    }

    output.writeEndOfEntries();
  }

  @Override
  public void writeFooter(IndexFooter footer) throws IOException
  {
    LOGGER.trace("footer {}", indexPath);
    output.writeFooter(footer);
  }

  @Override
  public void close() throws IOException
  {
    LOGGER.trace("close {}", indexPath);
    output.close();
  }
}
