/*
 * Picks a cell renderer by node type: accept on an entry calls the matching visit, which stores
 * the server or database renderer for getRenderer to return.
 */
package com.jalvelio.ui.exchange;

import javax.swing.tree.TreeCellRenderer;

class ExchangeUiTreeEntryRendererVisitor implements ExchangeUiTreeEntryVisitor {
    private final ExchangeUiServerRenderer serverRenderer;
    private final ExchangeUiMailboxDatabaseRenderer mailboxRenderer;
    /**
     * Renderer chosen by the latest visit; null before any entry has been visited.
     */
    private TreeCellRenderer renderer;

    ExchangeUiTreeEntryRendererVisitor(ExchangeUiServerRenderer serverRenderer, ExchangeUiMailboxDatabaseRenderer mailboxRenderer) {
        this.serverRenderer = serverRenderer;
        this.mailboxRenderer = mailboxRenderer;
    }

    public TreeCellRenderer getRenderer() {
        return renderer;
    }

    @Override
    public void visit(ExchangeUiServer server) {
        renderer = serverRenderer;
    }

    @Override
    public void visit(ExchangeUiMailboxDatabase database) {
        renderer = mailboxRenderer;
    }
}
