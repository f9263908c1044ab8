/*
 * Decides, entry by entry, whether an index walk keeps what it visits, where true keeps the entry.
 * Only item entries are judged, by handing the handler the checker given at construction together
 * with the item. Links, nodes and the three marker kinds are kept without any check.
 */
package com.jalvelio.stage.manager;

import com.jalvelio.deletions.DeletionItemChecker;
import com.jalvelio.index.BooleanIndexEntryVisitor;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingEndMarkerEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.google.common.base.Preconditions;

import java.util.function.BiFunction;

/**
 * Leaves out the items that the handler rejects, given the mount's record of erased items. Links,
 * nodes and markers always pass.
 */
public class ErasureItemFilterEntryVisitor implements BooleanIndexEntryVisitor {
    /**
     * Its Boolean is unboxed on return, so a handler answering null makes visit throw
     * NullPointerException.
     */
    private final BiFunction<DeletionItemChecker, IndexItemCommonEntry, Boolean> itemHandler;
    private final DeletionItemChecker deletionItemChecker;

    public ErasureItemFilterEntryVisitor(BiFunction<DeletionItemChecker, IndexItemCommonEntry, Boolean> itemHandler,
                                         DeletionItemChecker deletionItemChecker) {
        // Both arguments are required; checkNotNull throws NullPointerException with the
        // argument's name as its message.
        this.itemHandler = Preconditions.checkNotNull(itemHandler, "itemHandler");
        this.deletionItemChecker = Preconditions.checkNotNull(deletionItemChecker, "deletionItemChecker");
    }

    @Override
    public boolean visit(IndexItemCommonEntry entry) {
        // The same checker goes to every call, so all items are judged against one record.
        return itemHandler.apply(deletionItemChecker, entry);
    }

    @Override
    public boolean visit(IndexLinkCommonEntry entry) {
        return true;
    }

    @Override
    public boolean visit(IndexNodeCommonEntry entry) {
        return true;
    }

    @Override
    public boolean visit(IndexNodeListingStartMarkerEntry entry) {
        return true;
    }

    @Override
    public boolean visit(IndexNodeListingEndMarkerEntry entry) {
        return true;
    }

    @Override
    public boolean visit(IndexNodeEndMarkerEntry entry) {
        return true;
    }
}
