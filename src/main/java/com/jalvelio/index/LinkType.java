/*
 * Two link target kinds: an item or a node.
 */
package com.jalvelio.index;

public enum LinkType {
  ITEM,
  NODE
}
