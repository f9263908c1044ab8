/*
 * Root node of the Exchange restore tree. It holds one server's mailbox databases as children,
 * links each one back to itself on construction, and answers selection questions through the
 * shared state model. Its rule is computed lazily and cached until resetStateLocal drops it. The
 * forget methods change the children list in place and notify the tree through fireChildRemoved
 * and fireStateChanged. The list passed in must therefore be mutable, and it is the same list that
 * getChildren hands out.
 */
package com.jalvelio.ui.exchange;

import com.jalvelio.common.TreePath;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.model.TreeUiRule;

import java.util.List;
import java.util.Optional;

class ExchangeUiServer extends ExchangeUiBaseTreeEntry {
    private final TreePath path;
    private final ExchangeUiImages images;
    private final List<ExchangeUiMailboxDatabase> mailboxDatabases;
    private final ExchangeUiSelectionStateModel stateModel;
    private final boolean readOnly;
    private final Optional<Error> error;
    /**
     * Cached selection rule; null means it is not yet computed or was dropped by resetStateLocal.
     */
    private TreeUiRule rule;

    public static enum Error {
        OFFLINE, UNKNOWN
    }

    ExchangeUiServer(TreePath path, ExchangeUiSelectionStateModel stateModel, ExchangeUiImages images, List<ExchangeUiMailboxDatabase> mailboxDatabases, boolean readOnly,
            Optional<Error> error) {
        this.path = path;
        this.stateModel = stateModel;
        this.images = images;
        this.mailboxDatabases = mailboxDatabases;
        this.readOnly = readOnly;
        this.error = error;

        for (ExchangeUiMailboxDatabase database : mailboxDatabases) {
            database.setServer(this);
        }
    }

    public TreePath getPath() {
        return path;
    }

    public String getName() {
        return path.getName();
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public List<ExchangeUiMailboxDatabase> getChildren() {
        return mailboxDatabases;
    }

    public Optional<Error> getError() {
        return error;
    }

    public TreeUiRule getRule() {
        if (rule == null) {
            rule = stateModel.getServerSelectionState(this);
        }
        return rule;
    }

    @Override
    public boolean isClearSupported() {
        return true;
    }

    @Override
    public boolean isLeaf() {
        return mailboxDatabases.isEmpty();
    }

    @Override
    public ExchangeUiSelectionStateModel getStateModel() {
        return stateModel;
    }

    @Override
    public void forget(ExchangeUiTreeEntry child) {
        // The index is read before removal so the removal event reports the child's old position;
        // an entry that is not among the children is ignored.
        int index = mailboxDatabases.indexOf(child);
        if (index >= 0) {
            resetStateLocal();
            stateModel.clear(child);
            mailboxDatabases.remove(index);
            // Detaches the removed child so it no longer points at this server or at the tree
            // callback.
            child.treeAttach(null, null);
            fireChildRemoved(index, child);
        }
    }

    @Override
    void resetStateLocal() {
        rule = null;
    }

    @Override
    public void forget() {
        stateModel.clear(this);
        resetState();
    }

    /**
     * Unlike forget(ExchangeUiTreeEntry), this removes the rule rather than clearing the node, and
     * reports a state change as well as the child removal. Which overload runs depends on the
     * argument's static type.
     */
    public void forget(ExchangeUiMailboxDatabase database) {
        // The rule is removed and the state change fired whether or not the database is found;
        // only the list removal and its event depend on the index.
        int index = mailboxDatabases.indexOf(database);
        resetStateLocal();
        stateModel.removeRule(database);
        if (index >= 0) {
            mailboxDatabases.remove(index);
            fireChildRemoved(index, database);
        }
        fireStateChanged();
    }

    public UiImage getIcon() {
        // The icon follows the rule's result, so after resetStateLocal clears the cached rule, the
        // next call recomputes the rule and can pick a different image.
        return images.server().getImage(getRule().getResult());
    }

    @Override
    public void accept(ExchangeUiTreeEntryVisitor visitor) {
        visitor.visit(this);
    }
}
