/*
 * Visitor over the eight scan entry kinds returning an int, where each entry's accept picks the
 * overload for its own class.
 */
package com.jalvelio.scan;

public interface IntegerScanEntryVisitor {
    int visit(ScanItem item);

    int visit(ScanNode scanNode);

    int visit(ScanItemLink link);

    int visit(ScanError scanError);

    int visit(ScanNodeLink link);

    int visit(ScanNodeListingStart start);

    int visit(ScanNodeListingEnd end);

    int visit(ScanNodeEnd end);
}
