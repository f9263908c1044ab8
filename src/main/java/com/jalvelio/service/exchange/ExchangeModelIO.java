/*
 * Converts between the serialized Exchange transfer DTOs and the in-memory Exchange domain model
 * in both directions. load turns an ExchangeBackupModel into an ExchangeModel, rebuilding servers,
 * mailbox databases, error states and selection models; save produces the reverse
 * ExchangeTransferModel. The overloads are nested: model to server list to single server to
 * database, with each enum error mapped by its own switch. A shared TreePathFactory and
 * ExchangePathSupport build server and database paths, and the Authority layers chosen by
 * getAuthorities on save mirror the TertiaryFeature layer added on load.
 */
package com.jalvelio.service.exchange;

import com.jalvelio.common.TreePathFactory;
import com.jalvelio.dto.exchange.ExchangeServer;
import com.jalvelio.dto.exchange.ExchangeTransferModel;
import com.jalvelio.exchange.model.ExchangeMailboxDatabase;
import com.jalvelio.exchange.model.ExchangeMailboxDatabasePath;
import com.jalvelio.exchange.model.ExchangeModel;
import com.jalvelio.exchange.model.ExchangeServerPath;
import com.jalvelio.exchange.vss.ExchangePathSupport;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.google.common.collect.Lists;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class ExchangeModelIO {
    /**
     * Both fields are created per instance rather than injected, so every path this class builds
     * comes from this factory.
     */
    private final TreePathFactory treePathFactory = new TreePathFactory(false);
    private final ExchangePathSupport pathSupport = new ExchangePathSupport(treePathFactory);
    
    public ExchangeModel load(ExchangeBackupModel backupModel) {
        ExchangeTransferModel transferModel = backupModel.getTransferModel();
        BasicLayeredSelectionModelEditor selectionModelEditor = new BasicLayeredSelectionModelEditor();
        // The stored selection is loaded into the User layer only; the TertiaryFeature layer is
        // never read from the stored selection here.
        SelectionIO.load(transferModel.getSelectionModel(), treePathFactory.create(), selectionModelEditor, Authority.User);
        
        // When the backup includes the default, the whole Exchange selection root is included in
        // the TertiaryFeature layer on top of the user's selection; save writes that layer back
        // through getAuthorities(true).
        if (backupModel.isDefaultIncluded()) {
            selectionModelEditor.getLayerEditor(Authority.TertiaryFeature).includeNode(pathSupport.getSelectionRoot());
        }
        
        return new ExchangeModel(transferModel.getHostName(), load(transferModel.getServers()), selectionModelEditor.build());
    }
    
    public List<com.jalvelio.exchange.model.ExchangeServer> load(Iterable<ExchangeServer> servers) {
        // The expected size of 1 is only a sizing hint; the list grows for any number of servers
        // and keeps their input order.
        List<com.jalvelio.exchange.model.ExchangeServer> list = Lists.newArrayListWithExpectedSize(1);
        
        for (ExchangeServer server : servers) {
            list.add(load(server));
        }
        
        return list;
    }
    
    private com.jalvelio.exchange.model.ExchangeServer load(ExchangeServer server) {
        // The server path is built from the server name, and each database path is appended
        // beneath it using the database id.
        ExchangeServerPath serverPath = pathSupport.getServerPath(server.getName());
        
        List<ExchangeMailboxDatabase> list = Lists.newArrayListWithCapacity(server.getMailboxDatabases().size());
        list.addAll(server.getMailboxDatabases()
                .stream()
                .map(database -> load(serverPath, database))
                .collect(Collectors.toList()));
        
        // An absent DTO error stays an empty Optional; a present one goes through the enum mapping
        // below.
        return new com.jalvelio.exchange.model.ExchangeServer(serverPath, list, server.getError().map(this::load));
    }
    
    private com.jalvelio.exchange.model.ExchangeServer.Error load(ExchangeServer.Error error) {
        // Only OFFLINE is mapped; any other constant falls out of the switch and reaches the
        // IllegalStateException.
        switch (error) {
        case OFFLINE:
            return com.jalvelio.exchange.model.ExchangeServer.Error.OFFLINE;
        }
        
        throw new IllegalStateException("unknown exchange server error: " + error);
    }
    
    private ExchangeMailboxDatabase load(ExchangeServerPath serverPath, com.jalvelio.dto.exchange.ExchangeMailboxDatabase database) {
        // save writes database.getPath().getName() back as the id, so the last segment of this
        // path must be the DTO id for a load/save round trip to keep it.
        ExchangeMailboxDatabasePath databasePath = serverPath.append(database.getId());
        
        // Each last online backup gets its own editor, and its selection is loaded into the User
        // layer only, matching how save writes it.
        Optional<ExchangeMailboxDatabase.OnlineState> onlineState = database.getLastOnlineBackup().map(b -> {
            BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
            SelectionIO.load(b.getSelectionModel(), treePathFactory.create(), editor, Authority.User);
            return new ExchangeMailboxDatabase.OnlineState(b.getDate(), editor.build());
        });
        
        // Only the date of the last successful backup is kept; save wraps it back into a
        // SuccessState.
        Optional<Instant> successState = database.getLastSuccessfulBackup().map(com.jalvelio.dto.exchange.ExchangeMailboxDatabase.SuccessState::getDate);

        // Note the argument order: the domain constructor takes active before caption, while the
        // DTO constructor in save takes caption before active.
        return new ExchangeMailboxDatabase(databasePath, database.isActive(), database.getCaption(), database.getError().map(this::load), onlineState, successState);
    }
    
    private ExchangeMailboxDatabase.Error load(com.jalvelio.dto.exchange.ExchangeMailboxDatabase.Error error) {
        switch (error) {
        case OFFLINE:
            return ExchangeMailboxDatabase.Error.OFFLINE;
        case BACKUP_FAILED:
            return ExchangeMailboxDatabase.Error.BACKUP_FAILED;
        }
        
        throw new IllegalStateException("unknown exchange mailbox database error: " + error);
    }
    
    /**
     * With defaultIncluded set, both the TertiaryFeature and the User layers are saved; otherwise
     * only the User layer is written.
     */
    private Authority[] getAuthorities(boolean defaultIncluded) {
        return defaultIncluded ? 
                new Authority[] { Authority.TertiaryFeature, Authority.User } :
                new Authority[] { Authority.User };
    }
    
    /**
     * The defaultIncluded flag should match the one passed in when loading, so that the
     * TertiaryFeature layer added in load is written back here.
     */
    public ExchangeTransferModel save(ExchangeModel exchangeModel, boolean defaultIncluded) {
        return new ExchangeTransferModel(exchangeModel.getHostName(),
                save(exchangeModel.getServers()),
                SelectionIO.save(exchangeModel.getSelectionModel(), getAuthorities(defaultIncluded)));
    }
    
    public List<ExchangeServer> save(Iterable<com.jalvelio.exchange.model.ExchangeServer> servers) {
        List<ExchangeServer> list = Lists.newArrayListWithExpectedSize(1);
        
        for (com.jalvelio.exchange.model.ExchangeServer server : servers) {
            list.add(save(server));
        }
        
        return list;
    }
    
    private ExchangeServer save(com.jalvelio.exchange.model.ExchangeServer server) {
        // Databases are written in the order the domain server lists them, mirroring the order
        // load produced.
        List<com.jalvelio.dto.exchange.ExchangeMailboxDatabase> list = Lists.newArrayList();
        
        for (ExchangeMailboxDatabase database : server.getMailboxDatabases()) {
            list.add(save(database));
        }
        
        // The server's name is taken from the last segment of its path, which load built from the
        // DTO name.
        return new ExchangeServer(server.getPath().getName(), list, server.getError().map(this::save));
    }
    
    private ExchangeServer.Error save(com.jalvelio.exchange.model.ExchangeServer.Error error) {
        switch (error) {
        case OFFLINE:
            return ExchangeServer.Error.OFFLINE;
        }
        
        throw new IllegalStateException("unknown exchange server error: " + error);
    }
    
    private com.jalvelio.dto.exchange.ExchangeMailboxDatabase save(ExchangeMailboxDatabase database) {
        // The online backup selection is saved with the User authority only, matching load.
        Optional<com.jalvelio.dto.exchange.ExchangeMailboxDatabase.OnlineState> onlineState = 
                database.getLastOnlineBackup().map(b -> new com.jalvelio.dto.exchange.ExchangeMailboxDatabase.OnlineState(b.getDate(), SelectionIO.save(b.getSelectionModel(), Authority.User)));
        
        Optional<com.jalvelio.dto.exchange.ExchangeMailboxDatabase.SuccessState> successState = 
                database.getLastSuccessfulBackup().map(com.jalvelio.dto.exchange.ExchangeMailboxDatabase.SuccessState::new);
        
        // The DTO id is the last segment of the database path, the counterpart of
        // serverPath.append(database.getId()) in load.
        return new com.jalvelio.dto.exchange.ExchangeMailboxDatabase(database.getPath().getName(), database.getCaption(), database.isActive(), database.getError().map(this::save), onlineState, successState);
    }
    
    private com.jalvelio.dto.exchange.ExchangeMailboxDatabase.Error save(ExchangeMailboxDatabase.Error error) {
        switch (error) {
        case OFFLINE:
            return com.jalvelio.dto.exchange.ExchangeMailboxDatabase.Error.OFFLINE;
        case BACKUP_FAILED:
            return com.jalvelio.dto.exchange.ExchangeMailboxDatabase.Error.BACKUP_FAILED;
        }
        
        throw new IllegalStateException("unknown exchange mailbox database error: " + error);
    }
}
