/*
 * Double-dispatch target for the change events: an event's accept calls the visit overload for its
 * own class, so a visitor handles each kind without type checks. Deleted events have a no-op
 * default, and every other kind must be implemented. The static all builds a composite that
 * forwards each event to several visitors.
 */
package com.jalvelio.change;

import java.util.function.BiConsumer;

public interface ChangeEventVisitor {
    void visit(NoChangeEvent changeEvent);

    void visit(ItemMetaChangeEvent changeEvent);

    void visit(LinkMetaChangeEvent changeEvent);

    void visit(ItemDataChangeEvent changeEvent);

    void visit(AddedChangeEvent changeEvent);

    void visit(ItemMissingChangeEvent changeEvent);

    void visit(RemovedChangeEvent changeEvent);

    void visit(ErrorChangeEvent changeEvent);

    /**
     * Deleted events come only where the backup deletes its sources; visitors that do not deal
     * with those ignore them.
     */
    default void visit(DeletedChangeEvent changeEvent) {
    }

    /**
     * Visitors run in the order given, each finishing before the next starts. An exception from
     * one skips the rest, and an empty argument list makes every visit a no-op.
     */
    static ChangeEventVisitor all(ChangeEventVisitor... visitors) {
        return new ChangeEventVisitor() {
            private <T> void visit(T event, BiConsumer<ChangeEventVisitor, T> method) {
                for (ChangeEventVisitor visitor : visitors) {
                    method.accept(visitor, event);
                }
            }

            @Override
            public void visit(AddedChangeEvent event) {
                // The method reference resolves to the overload matching the event's static type,
                // here the AddedChangeEvent one, which keeps the shared generic helper
                // type-correct.
                visit(event, ChangeEventVisitor::visit);
            }

            @Override
            public void visit(NoChangeEvent event) {
                visit(event, ChangeEventVisitor::visit);
            }

            @Override
            public void visit(ItemMetaChangeEvent event) {
                visit(event, ChangeEventVisitor::visit);
            }

            @Override
            public void visit(LinkMetaChangeEvent event) {
                visit(event, ChangeEventVisitor::visit);
            }

            @Override
            public void visit(ItemDataChangeEvent event) {
                visit(event, ChangeEventVisitor::visit);
            }

            @Override
            public void visit(ItemMissingChangeEvent event) {
                visit(event, ChangeEventVisitor::visit);
            }

            @Override
            public void visit(RemovedChangeEvent event) {
                visit(event, ChangeEventVisitor::visit);
            }

            @Override
            public void visit(ErrorChangeEvent event) {
                visit(event, ChangeEventVisitor::visit);
            }

            // Overriding the default here means deleted events do reach the wrapped visitors,
            // which may still ignore them through their own default.
            @Override
            public void visit(DeletedChangeEvent event) {
                visit(event, ChangeEventVisitor::visit);
            }
        };
    }
}
