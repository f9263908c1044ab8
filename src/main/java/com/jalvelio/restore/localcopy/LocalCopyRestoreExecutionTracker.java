/*
 * Records restore progress for local-copy restores. It reacts only to item errors, which it logs
 * as a localized error naming the failed path; every other callback does nothing.
 */
package com.jalvelio.restore.localcopy;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.restore.RestoreExecutionTracker;

import java.io.File;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalCopyRestoreExecutionTracker implements RestoreExecutionTracker {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocalCopyRestoreExecutionTracker.class);

    private final StringResource stringResource;

    public LocalCopyRestoreExecutionTracker(StringResource stringResource) {
        this.stringResource = stringResource;
    }

    /**
     * Successful items, nodes and links are not recorded by this tracker.
     */
    @Override
    public void item(TreePath path) {

    }

    @Override
    public void node(TreePath path) {

    }

    @Override
    public void itemLink(TreePath path) {

    }

    @Override
    public void nodeLink(TreePath path) {

    }

    @Override
    public void itemError(TreePath path) {
        // The message template comes from the string resource, and `{0}` is filled with the full
        // path joined by the platform separator. For example, path elements `a` and `b` become
        // `a\b` on Windows.
        LOGGER.error(MessageFormat.format(stringResource.getString("localcopy.could.not.restore.0.consider.online"), path.getFullPath(File.separator)));
    }

    /**
     * Node and link errors are ignored; only item errors reach the log.
     */
    @Override
    public void nodeError(TreePath path) {

    }

    @Override
    public void itemLinkError(TreePath path) {

    }

    @Override
    public void nodeLinkError(TreePath path) {

    }
}
