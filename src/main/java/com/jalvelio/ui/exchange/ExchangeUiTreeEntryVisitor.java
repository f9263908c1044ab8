/*
 * Double dispatch over the two Exchange tree node types, server and mailbox database.
 */
package com.jalvelio.ui.exchange;

interface ExchangeUiTreeEntryVisitor {
    void visit(ExchangeUiServer server);

    void visit(ExchangeUiMailboxDatabase mailboxDatabase);
}
