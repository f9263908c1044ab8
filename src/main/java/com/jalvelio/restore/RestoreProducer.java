/*
 * Turns change events, each pairing a scanned entry with an index entry, into restore actions.
 * Most handlers first pass the index entry to the filter and return if it is rejected, then record
 * its path as the last path in the statistics. Item data changes, error events and removed entries
 * go to the data visitor. Item and link metadata changes go to the metadata visitor. The overwrite
 * flag gates item changes and error events, restoreExtra gates link changes, and removed entries
 * are always restored. Unchanged and added entries only update the last path, and missing items
 * are counted as errors.
 */
package com.jalvelio.restore;

import com.jalvelio.change.AddedChangeEvent;
import com.jalvelio.change.ChangeEventVisitor;
import com.jalvelio.change.ErrorChangeEvent;
import com.jalvelio.change.ItemDataChangeEvent;
import com.jalvelio.change.ItemMetaChangeEvent;
import com.jalvelio.change.ItemMissingChangeEvent;
import com.jalvelio.change.LinkMetaChangeEvent;
import com.jalvelio.change.NoChangeEvent;
import com.jalvelio.change.RemovedChangeEvent;
import com.jalvelio.common.StringResource;
import com.jalvelio.index.BooleanIndexEntryVisitor;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.scan.MountOutput;
import com.google.common.base.Preconditions;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestoreProducer implements ChangeEventVisitor {

    private static final Logger LOGGER = LoggerFactory.getLogger(RestoreProducer.class);

    private final RestoreDataVisitor restoreDataVisitor;
    private final RestoreMetaVisitor restoreMetaVisitor;
    private final BooleanIndexEntryVisitor filter;

    private final RestoreAccumulator statistics;

    private final MountOutput mountOutput;
    private final StringResource strRes;

    private final boolean overwrite;
    private final boolean restoreExtra;

    public RestoreProducer(RestoreDataVisitor restoreDataVisitor, RestoreMetaVisitor restoreMetaVisitor,
                           BooleanIndexEntryVisitor filter, RestoreAccumulator statistics, MountOutput mountOutput,
                           StringResource strRes, boolean overwrite, boolean restoreExtra) {
        // Only strRes is checked for null here; the other collaborators are stored as given.
        Preconditions.checkNotNull(strRes, "strRes");
        this.restoreDataVisitor = restoreDataVisitor;
        this.restoreMetaVisitor = restoreMetaVisitor;
        this.filter = filter;
        this.statistics = statistics;
        this.mountOutput = mountOutput;
        this.strRes = strRes;
        this.overwrite = overwrite;
        this.restoreExtra = restoreExtra;
    }

    @Override
    public void visit(NoChangeEvent event) {
        // No filter is applied here, so the last path advances even for excluded entries.
        statistics.setLastPath(event.getScanEntry().getPath());
    }

    @Override
    public void visit(AddedChangeEvent event) {
        statistics.setLastPath(event.getScanEntry().getPath());
    }

    @Override
    public void visit(ItemMetaChangeEvent event) {
        // early exit if path is excluded
        if (!event.getIndexItem().accept(filter)) {
            return;
        }

        IndexItemCommonEntry entry = event.getIndexItem();
        statistics.setLastPath(entry.getPath());

        if (overwrite) {
            // The log shows the destination path of the scanned item, while the entry restored is
            // the index item.
            LOGGER.info(strRes.getString("overwriting"), mountOutput.getOutputPath(event.getScanItem().getPath()));

            entry.accept(restoreMetaVisitor);
        } else {
            LOGGER.info(strRes.getString("skipping"), mountOutput.getOutputPath(event.getScanItem().getPath()));
        }
    }

    @Override
    public void visit(LinkMetaChangeEvent event) {
        // early exit if path is excluded
        if (!event.getIndexLink().accept(filter)) {
            return;
        }

        IndexLinkCommonEntry entry = event.getIndexLink();
        statistics.setLastPath(entry.getPath());

        // Link metadata is gated by restoreExtra rather than overwrite.
        if (restoreExtra) {
            LOGGER.info(strRes.getString("overwriting"), mountOutput.getOutputPath(event.getScanLink().getPath()));

            entry.accept(restoreMetaVisitor);
        } else {
            LOGGER.info(strRes.getString("skipping"), mountOutput.getOutputPath(event.getScanLink().getPath()));
        }
    }

    @Override
    public void visit(ItemDataChangeEvent event) {
        // early exit if path is excluded
        if (!event.getIndexItem().accept(filter)) {
            return;
        }

        IndexItemCommonEntry entry = event.getIndexItem();
        statistics.setLastPath(entry.getPath());

        if (overwrite) {
            LOGGER.info(strRes.getString("overwriting"), mountOutput.getOutputPath(event.getScanItem().getPath()));

            // Data changes go to the data visitor, unlike metadata changes, which go to the
            // metadata visitor.
            entry.accept(restoreDataVisitor);
        } else {
            LOGGER.info(strRes.getString("skipping"), mountOutput.getOutputPath(event.getScanItem().getPath()));
        }
    }

    @Override
    public void visit(ItemMissingChangeEvent missingChangeEvent) {
        // A missing item is counted as an error for every missing item the filter accepts.
        // Excluded items are skipped and the last path is not updated.
        if (!missingChangeEvent.getIndexItem().accept(filter)) {
            return;
        }

        // The error is recorded under the index path, while the log shows the output path.
        statistics.getExecution().addItemError(missingChangeEvent.getIndexItem().getPath());
        LOGGER.error(strRes.getString("this.item.cannot.be.restored.no.data.available"), mountOutput.getOutputPath(missingChangeEvent.getIndexItem().getPath()));
    }

    @Override
    public void visit(RemovedChangeEvent event) {
        IndexEntry entry = event.getIndexEntry();

        if (!entry.accept(filter)) {
            return;
        }

        // Unlike the other restoring handlers, this one ignores overwrite and always sends the
        // entry to the data visitor.
        statistics.setLastPath(entry.getPath());

        // while on backup a removal notice is a deletion, on restore it must be a copy into the destination
        entry.accept(restoreDataVisitor);
    }

    @Override
    public void visit(ErrorChangeEvent event) {
        Optional<IndexEntry> result = event.getIndexEntry();

        // An error event without an index entry restores nothing and leaves the last path
        // unchanged.
        if (result.isPresent()) {
            IndexEntry entry = result.get();
            if (!entry.accept(filter)) {
                return;
            }

            statistics.setLastPath(entry.getPath());

            if (overwrite) {
                LOGGER.info(strRes.getString("overwriting"), mountOutput.getOutputPath(entry.getPath()));

                entry.accept(restoreDataVisitor);
            } else {
                LOGGER.info(strRes.getString("skipping"), mountOutput.getOutputPath(entry.getPath()));
            }
        }
    }
}
