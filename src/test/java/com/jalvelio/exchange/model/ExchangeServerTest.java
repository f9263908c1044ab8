/*
 * Checks that forgetting the only mailbox database of server EX1 through ExchangeModelEditor
 * leaves server EX2, which never had databases, as the only server in the list.
 */
package com.jalvelio.exchange.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvelio.common.TreePathFactory;
import com.jalvelio.exchange.vss.ExchangePathSupport;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Forgetting a mailbox database through the editor, as the service's forget of a database node does. */
class ExchangeServerTest {
    private final ExchangePathSupport paths = new ExchangePathSupport(new TreePathFactory(false));

    @Test
    void forgettingADatabaseKeepsAnotherServerThatHasNoDatabases() {
        ExchangeServerPath first = paths.getServerPath("EX1");
        ExchangeMailboxDatabasePath database = first.append("DB1");
        ExchangeServer withDatabase = new ExchangeServer(first, List.of(new ExchangeMailboxDatabase(database, true, "DB1",
                Optional.empty(), Optional.empty(), Optional.empty())), Optional.empty());
        // EX2 has an empty database list, which is the case that must not be dropped along with
        // EX1.
        ExchangeServer empty = new ExchangeServer(paths.getServerPath("EX2"), List.of(), Optional.empty());
        ExchangeModelEditor editor = new ExchangeModelEditor(null, paths.getSelectionRoot(), List.of(withDatabase, empty),
                new BasicLayeredSelectionModelEditor());

        editor.forget(database);

        // Only EX2 is left: EX1 is gone once its last database is forgotten, while EX2 stays even
        // though it had none.
        assertEquals(List.of("EX2"), editor.getServers().stream().map(ExchangeServer::getName).collect(Collectors.toList()));
    }
}
