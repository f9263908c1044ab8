/*
 * Callback that takes a scanned link and its link type.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.index.LinkType;
import com.jalvelio.scan.ScanLink;

interface LinkProcessor {
  void process(ScanLink link, LinkType type);
}
