/*
 * Generic visitor over the eight scan entry kinds, returning a T from whichever overload the
 * entry's accept chooses.
 */
package com.jalvelio.scan;

public interface ObjectScanEntryVisitor<T> {
    T visit(ScanItem item);

    T visit(ScanItemLink link);

    T visit(ScanNode scanNode);

    T visit(ScanError scanError);

    T visit(ScanNodeLink link);

    T visit(ScanNodeListingStart start);

    T visit(ScanNodeListingEnd end);

    T visit(ScanNodeEnd end);
}
