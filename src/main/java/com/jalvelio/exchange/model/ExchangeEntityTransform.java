/*
 * Rewrites applied by ExchangeServer.transform to each database, then to its server.
 */
package com.jalvelio.exchange.model;

public interface ExchangeEntityTransform {
    ExchangeServer apply(ExchangeServer server);
    ExchangeMailboxDatabase apply(ExchangeMailboxDatabase database);
}
