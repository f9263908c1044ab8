package com.jalvelio.ui.files;

import com.google.common.collect.Lists;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends a selection change for several entries to the service (apply, off the UI thread), then
 * applies it to the entries the service accepted (completed, on the UI thread).
 */
class MultiSelectCommand {

    private static final Logger LOGGER = LoggerFactory.getLogger(MultiSelectCommand.class);

    private final MultiAction action;
    private final FilesUiTableEntryVisitor visitor;

    MultiSelectCommand(MultiAction action, FilesUiTableEntryVisitor visitor) {
        this.action = action;
        this.visitor = visitor;
    }

    void apply(List<? extends FilesUiTableEntry> entries, List<FilesUiTableEntry> succeeded) {
        List<FilesUiTableEntry> failed = Lists.newArrayList();
        action.apply(entries, succeeded, failed);
        if (!failed.isEmpty()) {
            LOGGER.warn("Selection change failed for {} of {} entries", failed.size(), entries.size());
        }
    }

    void completed(List<FilesUiTableEntry> succeeded) {
        for (FilesUiTableEntry entry : succeeded) {
            entry.accept(visitor);
        }
    }
}
