/*
 * Turns each ScanError into a log message. The error's tree path is first rendered as a
 * separator-joined string, and then a message is chosen by error kind. For Exception and
 * AccessDenied errors, the inner SelectionErrorLogger is asked first whether the failing path is
 * itself one of the selection model's inclusion roots. If it is, that logger writes a file- or
 * folder-specific skipping message and the generic message is left out. Every other kind logs one
 * resource-string message with the path as its argument.
 */
package com.jalvelio.scan;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.selection.InclusionEntry;
import com.jalvelio.selection.InclusionEntryVisitor;
import com.jalvelio.selection.InclusionItem;
import com.jalvelio.selection.InclusionNode;
import com.jalvelio.selection.SelectionModel;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.io.File;
import java.text.MessageFormat;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs {@link ScanError}s.
 */
public class ScanErrorLogger implements Consumer<ScanError> {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ScanErrorLogger.class);
    private final SelectionErrorLogger selectionErrorLogger = new SelectionErrorLogger();
    private final SelectionModel selectionModel;
    /**
     * Passed to TreePath.getFullPath so that paths in messages use the platform's file separator.
     */
    private final Joiner joiner = Joiner.on(File.separatorChar);
    private final StringResource strRes;

    /**
     * Constructs a new logger instance.
     * 
     * @param strRes
     *      message format strings
     * @param selectionModel
     *      selection model that can be used to emit better scan errors
     */
    public ScanErrorLogger(StringResource strRes, SelectionModel selectionModel) {
        super();
        // Only strRes is checked here; selectionModel is stored as given and is read only by
        // SelectionErrorLogger.
        Preconditions.checkNotNull(strRes, "strRes");
        this.selectionModel = selectionModel;
        this.strRes = strRes;
    }
    
    @Override
    public void accept(ScanError scanError) {
        TreePath treePath = scanError.getPath();
        // Rendered once up front because every branch below logs it.
        String path = treePath.getFullPath(joiner);
        switch(scanError.getError()) {
            case Exception:
                // Exception errors are expected to carry an exception. If it is absent, the get()
                // fails.
                Exception exception = scanError.getException().get();
                // The full stack trace goes to debug level before the code decides which
                // error-level message to write.
                LOGGER.debug("Scan error encountered for " + path, exception);
                // When the path is an inclusion root, the included-file or included-folder message
                // replaces the generic skipping message.
                if(!selectionErrorLogger.processed(treePath, path, exception)) {
                    // This branch fills the placeholders with MessageFormat itself, while most
                    // other branches pass the path as an SLF4J argument.
                    LOGGER.error(MessageFormat.format(strRes.getString("skipping.0.1"), path, exception.getMessage()),
                            exception);
                }
                break;
            case ItemInsteadOfNode:
                LOGGER.error(strRes.getString("item.encountered.at.but.node.expected"), path);
                break;
            case ItemLinkInsteadOfNode:
                LOGGER.error(strRes.getString("symlink.encountered.at.but.node.expected"), path);
                break;
            case NodeInsteadOfItem:
                LOGGER.error(strRes.getString("node.encountered.at.but.item.expected"), path);
                break;
            case NodeLinkInsteadOfItem:
                LOGGER.error(strRes.getString("junction.encountered.at.but.item.expected"), path);
                break;
            case MountInsteadOfItem:
                LOGGER.error(strRes.getString("mount.point.encountered.at.but.item.expected"), path);
                break;
            case UnknownEntry:
                LOGGER.error(strRes.getString("skipping.unknown.entry"), path);
                break;
            case MissingEntry:
                LOGGER.error(strRes.getString("missing.entry.at"), path);
                break;
            case MissingNode:
                LOGGER.error(strRes.getString("missing.node.at"), path);
                break;
            case MissingItem:
                LOGGER.error(strRes.getString("missing.item.at"), path);
                break;
            case AccessDenied:
                // An AccessDenied error carries no exception, so the formatted message is wrapped
                // in a new Exception for SelectionErrorLogger, which reads only getMessage().
                String msg = MessageFormat.format(strRes.getString("access.denied"), path);
                if(!selectionErrorLogger.processed(treePath, path, new Exception(msg))) {
                    LOGGER.error(msg);
                }
                break;
            case InvalidPath:
                LOGGER.error(strRes.getString("invalid.path"), path);
                break;
            default:
                // Any error kind not listed above is logged with both its kind and its path.
                LOGGER.error(strRes.getString("unknown.error.at"), scanError.getError(), path);
        }
    }

    /**
     * Reads the outer instance's selectionModel and strRes.
     */
    private class SelectionErrorLogger {
        
        /**
         * Shadows the outer LOGGER, so inclusion-root messages are logged under this inner class's
         * logger name.
         */
        private final Logger LOGGER = LoggerFactory.getLogger(SelectionErrorLogger.class);

        boolean processed(TreePath treePath, String path, Exception exception) {
            Iterable<InclusionEntry> inclusionEntries = selectionModel.listInclusionRoots();
            // Matches only on exact path equality, so an error at a path below an inclusion root
            // returns false and gets the generic message.
            Optional<InclusionEntry> includedEntry = Iterables.tryFind(inclusionEntries, 
                    inclusionEntry -> inclusionEntry.getPath().equals(treePath));
            if(includedEntry.isPresent()) {
                // Visitor dispatch on the root's type selects the file message for an
                // InclusionItem and the folder message for an InclusionNode.
                includedEntry.get().accept(new InclusionEntryVisitor() {
                    @Override
                    public void visit(InclusionItem item) {
                        LOGGER.error(strRes.getString("skipping.included.file.0.1"), path, exception.getMessage());
                    }
                    @Override
                    public void visit(InclusionNode node) {
                        LOGGER.error(strRes.getString("skipping.included.folder.0.1"), path, exception.getMessage());
                    }
                });
                // True tells accept that the error has already been logged.
                return true;
            }
            return false;
        }
    }
}
