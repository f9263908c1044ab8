/*
 * Represents one mailbox database as a leaf in the Exchange selection tree. It holds the fixed
 * values read from the backend and lazily asks the shared selection state model for its rule. The
 * rule stays cached until resetStateLocal() clears it, and getIcon() turns the rule's result into
 * an icon from the database image set. Forget requests go to the parent server, which must be set
 * through setServer() first.
 */
package com.jalvelio.ui.exchange;

import com.jalvelio.common.TreePath;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.model.TreeUiRule;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

class ExchangeUiMailboxDatabase extends ExchangeUiBaseTreeEntry {
    private final TreePath path;
    private final String caption;
    private final boolean active;
    private final ExchangeUiSelectionStateModel stateModel;
    private final ExchangeUiImages images;
    private final java.util.Optional<Error> error;
    /**
     * Null until it is first asked for, and again after resetStateLocal(); a null answer from the
     * state model is not cached, so the next call asks again.
     */
    private TreeUiRule rule;
    /**
     * Set after construction, and forget() and forget(child) use it without a null check.
     */
    private ExchangeUiServer server;

    enum State {
        NONE,
        INCLUDED,
        INCLUDED_BY_PARENT,
        INCLUDED_BY_FEATURE,
        EXCLUDED
    }

    public enum Error {
        OFFLINE,
        BACKUP_FAILED,
        UNKNOWN
    }

    ExchangeUiMailboxDatabase(TreePath path, String caption, boolean active, ExchangeUiSelectionStateModel stateModel,
            ExchangeUiImages images, java.util.Optional<Error> error) {
        this.path = path;
        this.caption = caption;
        this.active = active;
        this.stateModel = stateModel;
        this.images = images;
        this.error = error;
    }

    ExchangeUiServer getServer() {
        return server;
    }

    void setServer(ExchangeUiServer server) {
        this.server = server;
    }

    @Override
    public TreePath getPath() {
        return path;
    }

    String getCaption() {
        return caption;
    }

    public boolean isActive() {
        return active;
    }

    public java.util.Optional<Error> getError() {
        return error;
    }

    @Override
    public TreeUiRule getRule() {
        if (rule == null) {
            rule = stateModel.getMailboxDatabaseSelectionState(this);
        }
        return rule;
    }

    @Override
    public boolean isClearSupported() {
        return false;
    }

    @Override
    public void forget() {
        // The database removes itself through its server rather than acting on its own.
        server.forget(this);
    }

    @Override
    public boolean isLeaf() {
        return true;
    }

    @Override
    public ExchangeUiSelectionStateModel getStateModel() {
        return stateModel;
    }

    @Override
    public List<? extends ExchangeUiTreeEntry> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public void forget(ExchangeUiTreeEntry child) {
        server.forget(child);
    }

    @Override
    void resetStateLocal() {
        // Dropping the cached rule makes the next getRule() or getIcon() recompute it from the
        // state model.
        rule = null;
    }

    UiImage getIcon() {
        return images.mailboxDatabase().getImage(getRule().getResult());
    }

    @Override
    public void accept(ExchangeUiTreeEntryVisitor visitor) {
        visitor.visit(this);
    }
}
