package com.jalvelio.exchange.model;

/**
 * Dispatches on the concrete kind of an {@link ExchangePath}.
 */
public interface ExchangePathVisitor {
    void visit(ExchangeServerPath path);

    void visit(ExchangeMailboxDatabasePath path);
}
