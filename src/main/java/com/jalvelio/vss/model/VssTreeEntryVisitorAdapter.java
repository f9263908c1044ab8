package com.jalvelio.vss.model;

/**
 * A visitor that ignores every entry; subclasses override the visits they need.
 */
public class VssTreeEntryVisitorAdapter implements VssTreeEntryVisitor {
    @Override
    public void visit(VssTreeWriterModel writerModel) {
    }

    @Override
    public void visit(VssTreeWriterInstanceModel instanceModel) {
    }

    @Override
    public void visit(VssTreeComponentModel componentModel) {
    }
}
