/*
 * Visitor over the eight scan entry kinds with void overloads, for visits that produce no result.
 */
package com.jalvelio.scan;

public interface ScanEntryVisitor {
    void visit(ScanItem item);

    void visit(ScanNode scanNode);

    void visit(ScanItemLink link);
	
	void visit(ScanError scanError);

  void visit(ScanNodeLink link);

  void visit(ScanNodeListingStart start);

  void visit(ScanNodeListingEnd end);

  void visit(ScanNodeEnd end);
}
