/*
 * Tallies visited table entries into four counters. Nodes are split by type into local (LOCAL or
 * SPECIAL), network, and all other types, and each item adds one to the item count. The counters
 * start at zero and have no reset, so a fresh instance is needed for each separate count.
 */
package com.jalvelio.ui.files;

class CountFilesUiTableEntryVisitor implements FilesUiTableEntryVisitor {

  private int localCount;

  private int networkCount;

  private int nodeCount;

  private int itemCount;

  int getLocalCount() {
    return localCount;
  }

  int getNetworkCount() {
    return networkCount;
  }

  int getNodeCount() {
    return nodeCount;
  }

  int getItemCount() {
    return itemCount;
  }

  @Override
  public void visit(FilesUiNode node) {
    switch (node.getType()) {
      case LOCAL:
      case SPECIAL:
        localCount++;
        break;
      case NETWORK:
        networkCount++;
        break;
      // Any node type not named above, including a null-free unexpected constant, is counted as a
      // plain node.
      default:
        nodeCount++;
        break;
    }
  }

  @Override
  public void visit(FilesUiItem item) {
    itemCount++;
  }

}
