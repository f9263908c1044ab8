/*
 * Receives the calculator's two kinds of event: a missing writer with all affected paths, or a
 * single missing mailbox database. fromList builds one handler that forwards each event to every
 * handler in the given iterable, in iteration order.
 */
package com.jalvelio.exchange.vss;

interface ExchangeOfflineEntityHandler {
    void offlineWriter(Iterable<ExchangeMailboxDatabaseFullPath> paths);

    void offlineMailboxDatabase(ExchangeMailboxDatabaseFullPath path);

    /**
     * The iterable is walked on each call rather than copied, so each event goes to whatever
     * handlers it holds at that moment.
     */
    static ExchangeOfflineEntityHandler fromList(Iterable<ExchangeOfflineEntityHandler> handlers) {
        return new ExchangeOfflineEntityHandler() {
            @Override
            public void offlineWriter(Iterable<ExchangeMailboxDatabaseFullPath> paths) {
                for (ExchangeOfflineEntityHandler handler : handlers) {
                    handler.offlineWriter(paths);
                }
            }

            @Override
            public void offlineMailboxDatabase(ExchangeMailboxDatabaseFullPath path) {
                for (ExchangeOfflineEntityHandler handler : handlers) {
                    handler.offlineMailboxDatabase(path);
                }
            }
        };
    }
}
