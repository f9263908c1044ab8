package com.jalvelio.vss.model;

/**
 * Visits the writers, writer instances and components of a {@link VssTreeModel}, parents first.
 */
public interface VssTreeEntryVisitor {
    void visit(VssTreeWriterModel writerModel);

    void visit(VssTreeWriterInstanceModel instanceModel);

    void visit(VssTreeComponentModel componentModel);
}
