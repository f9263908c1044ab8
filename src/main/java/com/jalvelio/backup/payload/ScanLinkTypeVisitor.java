/*
 * Maps a scan link to its index LinkType, item links to ITEM and node links to NODE, for
 * PayloadProducer to use when writing link entries.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.index.LinkType;
import com.jalvelio.scan.ObjectScanLinkVisitor;
import com.jalvelio.scan.ScanItemLink;
import com.jalvelio.scan.ScanNodeLink;

class ScanLinkTypeVisitor implements ObjectScanLinkVisitor<LinkType> {
    @Override public LinkType visit(ScanItemLink scanItemLink) {
        return LinkType.ITEM;
    }

    @Override public LinkType visit(ScanNodeLink scanNodeLink) {
        return LinkType.NODE;
    }
}
