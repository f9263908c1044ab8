/*
 * Visitor over the eight scan entry kinds, with one overload each, returning a boolean from the
 * entry's accept call.
 */
package com.jalvelio.scan;

public interface BooleanScanEntryVisitor {
    boolean visit(ScanItem item);

    boolean visit(ScanItemLink link);

    boolean visit(ScanNode scanNode);

    boolean visit(ScanError scanError);

    boolean visit(ScanNodeLink link);

    boolean visit(ScanNodeListingStart start);

    boolean visit(ScanNodeListingEnd end);

    boolean visit(ScanNodeEnd end);
}
