/*
 * Visitor whose eight overloads all do nothing, so a subclass overrides only the entry kinds it
 * handles and silently ignores the rest. Being abstract, it cannot be instantiated directly, even
 * though it declares no abstract methods.
 */
package com.jalvelio.scan;

public abstract class ScanEntryVisitorAdapter implements ScanEntryVisitor {

    @Override
    public void visit(ScanItem item) {

    }

    @Override
    public void visit(ScanNode scanNode) {

    }

    @Override
    public void visit(ScanItemLink link) {

    }

    @Override
    public void visit(ScanError scanError) {

    }

    @Override
    public void visit(ScanNodeLink link) {

    }

    @Override
    public void visit(ScanNodeListingStart start) {

    }

    @Override
    public void visit(ScanNodeListingEnd end) {

    }

    @Override
    public void visit(ScanNodeEnd end) {

    }
}
