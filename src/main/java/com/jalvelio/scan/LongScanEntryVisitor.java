/*
 * Visitor over the eight scan entry kinds returning a long, where each entry's accept calls the
 * overload for its own class.
 */
package com.jalvelio.scan;

public interface LongScanEntryVisitor {
    long visit(ScanItem item);

    long visit(ScanNode scanNode);

    long visit(ScanItemLink link);

    long visit(ScanError scanError);

    long visit(ScanNodeLink link);

    long visit(ScanNodeListingStart start);

    long visit(ScanNodeListingEnd end);

    long visit(ScanNodeEnd end);
}
