/*
 * Converts the in-memory SQL model into the serializable transfer form and back. The in-memory
 * side is a tree of Server, Instance and Database objects with a host name and a layered selection
 * model; the transfer side uses SqlServer, SqlInstance and SqlDatabase plus a saved selection
 * model. The save overloads and SelectionIO.save walk the tree in one direction, the load
 * overloads and a BasicLayeredSelectionModelEditor rebuild it, and every error enum is mapped case
 * by case. Models are stored as JSON bytes through the injected ObjectMapper and FileService. On
 * reload, the stored host name is compared with the NetBIOS host name, and the host's server path
 * is rewritten in both the server list and the selection rules.
 */
package com.jalvelio.service.sql;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.sql.SqlDatabase;
import com.jalvelio.dto.sql.SqlInstance;
import com.jalvelio.dto.sql.SqlServer;
import com.jalvelio.dto.sql.SqlTransferModel;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.selection.schema.SelectionModel;
import com.jalvelio.sql.Database;
import com.jalvelio.sql.Instance;
import com.jalvelio.sql.Server;
import com.jalvelio.sql.SqlModel;
import com.jalvelio.sql.SqlModelFunctions;
import com.jalvelio.sql.SqlPathSupport;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

public class SqlModelFunctionsImpl implements SqlModelFunctions, SqlModelHelper {

    /**
     * Empty when no file location is configured; store and loadEditorAndRenameHost then fail
     * through checkState with IllegalStateException.
     */
    private final Optional<Path> sqlModelPath;
    private final SqlPathSupport sqlPathSupport;
    /**
     * Supplies the current machine's host name, used for new models and as the target host when a
     * stored model is renamed.
     */
    private final NetBIOSHostNameLookup netBIOSHostNameLookup;
    private final FileService fileService;
    private final ObjectMapper objectMapper;

    public SqlModelFunctionsImpl(Optional<Path> sqlModelPath, SqlPathSupport sqlPathSupport, NetBIOSHostNameLookup netBIOSHostNameLookup, FileService fileService, ObjectMapper objectMapper) {
        this.sqlModelPath = sqlModelPath;
        this.sqlPathSupport = sqlPathSupport;
        this.netBIOSHostNameLookup = netBIOSHostNameLookup;
        this.fileService = fileService;
        this.objectMapper = objectMapper;
    }

    /**
     * The model file lives directly inside the given directory under the fixed name
     * "SqlModel.json".
     */
    public static Path getSqlModelPathFromApplicationDataPath(Path applicationDataPath) {
        return applicationDataPath.resolve("SqlModel.json");
    }

    /**
     * Reads the schema selection only at User authority under the SQL selection root;
     * loadAndFilter uses it to attach the caller's selection to an already filtered model.
     */
    private BasicLayeredSelectionModelEditor createSelectionModelEditor(SelectionModel selectionModel) {
        BasicLayeredSelectionModelEditor selectionModelEditor = new BasicLayeredSelectionModelEditor();
        SelectionIO.load(selectionModel, sqlPathSupport.getSelectionRoot(), selectionModelEditor, Authority.User);
        return selectionModelEditor;
    }

    /**
     * With defaultIncluded true, the TertiaryFeature layer is written alongside the User layer;
     * with false, only the user's own rules are kept.
     */
    @Override
    public SqlTransferModel save(SqlModel sqlModel, boolean defaultIncluded) {
        return convertToTransferModel(sqlModel, getAuthorities(defaultIncluded));
    }

    private Authority[] getAuthorities(boolean defaultIncluded) {
        return defaultIncluded ? new Authority[] { Authority.TertiaryFeature, Authority.User } : new Authority[] { Authority.User };
    }

    /**
     * The host name is copied as-is and the servers are converted level by level. The selection is
     * saved only for the given authorities, so any layer not listed is absent from the transfer
     * model.
     */
    private SqlTransferModel convertToTransferModel(SqlModel sqlModel, Authority... authorities) {
        SqlTransferModel transferModel = new SqlTransferModel();
        transferModel.setHostName(sqlModel.getHostName());
        transferModel.getServers().addAll(save(sqlModel.getServers()));
        transferModel.setSelectionModel(SelectionIO.save(sqlModel.getSelectionModel(), authorities));
        return transferModel;
    }

    @Override
    public void store(SqlModel model) throws IOException {
        // Fails fast without a configured path; the bytes come from toBytes, which keeps only the
        // User selection layer.
        Preconditions.checkState(sqlModelPath.isPresent(), "sql model path needs to be present");
        fileService.write(sqlModelPath.get(), toBytes(model));
    }

    /**
     * Resolution order: a non-empty stored host name wins; otherwise the NetBIOS name is used when
     * there are no servers; otherwise the single server's name is used. For example, host "" with
     * servers [A] yields "A". Two or more servers without a stored host name, or one server with
     * an empty name, raise IllegalStateException.
     */
    private String getHostName(SqlTransferModel model) {
        if (!Strings.isNullOrEmpty(model.getHostName())) {
            return model.getHostName();
        }
        List<SqlServer> servers = model.getServers();
        if (servers.size() == 0) {
            return getHostNameNetBIOS();
        }
        Preconditions.checkState(servers.size() == 1, "could not resolve host name, multiple servers present");
        SqlServer server = servers.get(0);
        Preconditions.checkState(!Strings.isNullOrEmpty(server.getName()), "server name empty");
        return server.getName();
    }

    private String getHostNameNetBIOS() {
        return netBIOSHostNameLookup.getHostName();
    }

    @Override
    public SqlModel load(SqlTransferModel transferModel) {
        // A bare transfer model is treated as a backup without default inclusion.
        return load(new SqlBackupModel(transferModel, false));
    }

    /**
     * Only the User layer is read from the stored selection. When the backup is flagged
     * default-included, the TertiaryFeature layer instead gets a single include of the whole SQL
     * selection root. Server names stay unchanged (identity), and createModel deep-copies the
     * server list.
     */
    @Override
    public SqlModel load(SqlBackupModel backupModel) {
        SqlTransferModel transferModel = backupModel.getTransferModel();
        String hostName = getHostName(transferModel);
        List<Server> servers = loadServers(transferModel, Function.identity());
        BasicLayeredSelectionModelEditor editor = loadSelectionEditor(transferModel, Function.identity(), Authority.User);
        if (backupModel.isDefaultIncluded()) {
            editor.getLayerEditor(Authority.TertiaryFeature).includeNode(sqlPathSupport.getSelectionRoot());
        }
        return createModel(hostName, servers, editor.build());
    }

    /**
     * Converts the transfer servers, then rewrites each server's name in place using
     * renameFunction.
     */
    private List<Server> loadServers(SqlTransferModel transferModel, Function<TreePath, TreePath> renameFunction) {
        List<Server> servers = load(transferModel.getServers());
        renameServers(servers, renameFunction);
        return servers;
    }

    /**
     * Restores only the listed authority layers and passes every rule path through renameFunction
     * while loading.
     */
    private BasicLayeredSelectionModelEditor loadSelectionEditor(SqlTransferModel transferModel, Function<TreePath, TreePath> renameFunction, Authority... authorities) {
        BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
        SelectionIO.load(transferModel.getSelectionModel(), sqlPathSupport.getSelectionRoot(), editor, renameFunction, authorities);
        return editor;
    }

    /**
     * Returns identity when both host names give the same server path. Otherwise only the exact
     * old host server path is mapped to the new one. Any other path that lies under the old host
     * server path throws IllegalStateException, because descendants would not be rewritten.
     */
    private Function<TreePath, TreePath> createRenameFunction(String oldHostName, String newHostName) {
        TreePath oldHostServerPath = sqlPathSupport.getHostServerPath(oldHostName);
        TreePath newHostServerPath = sqlPathSupport.getHostServerPath(newHostName);
        if (!oldHostServerPath.equals(newHostServerPath)) {
            return path -> {
                if (path.equals(oldHostServerPath)) {
                    path = newHostServerPath;
                } else {
                    Preconditions.checkState(!oldHostServerPath.isAncestorOf(path), "incorrect assumption with regard" +
                            " to selection rule path construction");
                }
                return path;
            };
        }
        return Function.identity();
    }

    /**
     * Relies on a mutable list, which load(Iterable) provides. Each server is rebuilt under the
     * name of its renamed server path, reusing its error and instance list.
     */
    private void renameServers(List<Server> servers, Function<TreePath, TreePath> serverRenameFunction) {
        servers.replaceAll(server -> new Server(serverRenameFunction.apply(sqlPathSupport.getSqlServerPath(server)).getName(),
                server.getError(), server.getInstances()));
    }

    @Override
    public byte[] toBytes(SqlModel model) throws IOException {
        SqlTransferModel transferModel = save(model, false);
        return objectMapper.writeValueAsBytes(transferModel);
    }

    @Override
    public SqlModelEditor createEmptyEditor() {
        return new SqlModelEditor(sqlPathSupport, this);
    }

    @Override
    public SqlModelEditor loadEditorAndRenameHost() throws IOException {
        Preconditions.checkState(sqlModelPath.isPresent(), "sql model path needs to be present");
        Path path = sqlModelPath.get();
        if (!fileService.exists(path)) {
            return createEmptyEditor();
        }
        byte[] valueAsBytes = fileService.readAllBytes(path);
        SqlTransferModel transferModel = objectMapper.readValue(valueAsBytes, SqlTransferModel.class);

        String oldHostName = getHostName(transferModel);
        String newHostName = getHostNameNetBIOS();
        Function<TreePath, TreePath> renameFunction = createRenameFunction(oldHostName, newHostName);

        List<Server> servers = loadServers(transferModel, renameFunction);
        checkHostServerRequired(newHostName, servers);

        BasicLayeredSelectionModelEditor editor = loadSelectionEditor(transferModel, renameFunction, Authority.User);
        return new SqlModelEditor(sqlPathSupport, this, servers, editor);
    }

    /**
     * Round-trips through the transfer form with every authority, so all selection layers survive.
     * The server tree is rebuilt, and the host name stays the original one whenever it is
     * non-empty.
     */
    public SqlModel copyModel(SqlModel sqlModel) {
        SqlTransferModel transferModel = convertToTransferModel(sqlModel, Authority.values());
        BasicLayeredSelectionModelEditor editor = loadSelectionEditor(transferModel, Function.identity(), Authority.values());
        return createModel(getHostName(transferModel), loadServers(transferModel, Function.identity()), editor.build());
    }

    @Override
    public List<Server> copy(Iterable<Server> servers) {
        List<Server> list = Lists.newArrayListWithExpectedSize(1);
        for (Server server : servers) {
            list.add(copy(server));
        }
        return list;
    }

    private Server copy(Server server) {
        List<Instance> list = Lists.newArrayListWithCapacity(server.getInstances().size());
        for (Instance instance : server.getInstances()) {
            list.add(copy(instance));
        }
        return new Server(server.getName(), server.getError(), list);
    }

    private Instance copy(Instance instance) {
        List<Database> list = Lists.newArrayListWithCapacity(instance.getDatabases().size());
        for (Database database : instance.getDatabases()) {
            list.add(copy(database));
        }
        return new Instance(instance.getName(), instance.getError(), list);
    }

    private Database copy(Database database) {
        return new Database(database.getName(), database.getError());
    }

    /**
     * Keeps only databases whose path the selection reports as InclusionResult.Yes. An instance
     * with no kept databases is dropped, and so is a server with no kept instances.
     */
    private List<Server> filter(BasicSelectionModel selectionModel, Iterable<Server> servers) {
        List<Server> list = Lists.newArrayListWithExpectedSize(1);
        for (Server server : servers) {
            filter(selectionModel, server).ifPresent(list::add);
        }
        return list;
    }

    private Optional<Server> filter(BasicSelectionModel selectionModel, Server server) {
        List<Instance> list = Lists.newArrayListWithCapacity(server.getInstances().size());
        for (Instance instance : server.getInstances()) {
            filter(selectionModel, server, instance).ifPresent(list::add);
        }
        // The rebuilt server uses the two-argument constructor, so the server's error is not
        // passed along, while instances and databases keep theirs.
        return list.isEmpty() ? Optional.empty() : Optional.of(new Server(server.getName(), list));
    }

    private Optional<Instance> filter(BasicSelectionModel selectionModel, Server server, Instance instance) {
        List<Database> list = Lists.newArrayListWithCapacity(instance.getDatabases().size());
        for (Database database : instance.getDatabases()) {
            filter(selectionModel, server, instance, database).ifPresent(list::add);
        }
        return list.isEmpty() ? Optional.empty() : Optional.of(new Instance(instance.getName(), instance.getError(), list));
    }

    private Optional<Database> filter(BasicSelectionModel selectionModel, Server server, Instance instance, Database database) {
        // Any result other than Yes, including partial or undecided ones, excludes the database.
        if (selectionModel.isIncluded(new SelectionNode(sqlPathSupport.getSqlDatabasePath(server, instance, database))) == InclusionResult.Yes) {
            return Optional.of(new Database(database.getName(), database.getError()));
        }
        return Optional.empty();
    }

    @Override
    public SqlModel loadAndFilter(SqlBackupModel backupModel, SelectionModel selectionModel) {
        SqlModel model = load(backupModel);
        List<Server> filteredServerList = filter(model.getSelectionModel(), model.getServers());
        return new SqlModel(model.getHostName(), filteredServerList, createSelectionModelEditor(selectionModel).build());
    }

    @Override
    public SqlModel createEmptyModel() {
        // A new model has the NetBIOS host name, no servers and the empty selection model.
        return new SqlModel(getHostNameNetBIOS(), Lists.newArrayListWithExpectedSize(1), BasicSelectionModel.EMPTY);
    }

    public SqlModel createModel(List<Server> servers) {
        return createModel(servers, BasicSelectionModel.EMPTY);
    }

    /**
     * The host name always comes from NetBIOS here; the servers are deep-copied by the
     * three-argument overload, so the model never shares the caller's list.
     */
    @Override
    public SqlModel createModel(List<Server> servers, BasicSelectionModel selectionModel) {
        String hostName = getHostNameNetBIOS();
        return createModel(hostName, servers, selectionModel);
    }

    public SqlModel createModel(String hostName, Iterable<Server> servers, BasicSelectionModel selectionModel) {
        return new SqlModel(hostName, copy(servers), selectionModel);
    }

    /**
     * Passes when there are no servers at all, or when at least one server's path equals the path
     * built for the given host name.
     */
    private void checkHostServerRequired(String hostName, Iterable<Server> servers) {
        TreePath hostServerPath = sqlPathSupport.getHostServerPath(hostName);
        Preconditions.checkState(Iterables.isEmpty(servers) || Iterables.any(servers, server -> {
            TreePath serverPath = sqlPathSupport.getSqlServerPath(server);
            return hostServerPath.equals(serverPath);
        }), "host server required");
    }

    /**
     * Returns a mutable ArrayList, which renameServers needs for replaceAll.
     */
    public List<Server> load(Iterable<SqlServer> servers) {
        List<Server> list = Lists.newArrayListWithExpectedSize(1);
        for (SqlServer server : servers) {
            list.add(load(server));
        }
        return list;
    }

    private Server load(SqlServer server) {
        List<Instance> list = Lists.newArrayListWithCapacity(server.getInstances().size());
        for (SqlInstance instance : server.getInstances()) {
            list.add(load(instance));
        }
        // Optional.map calls the error converter only when an error is present, so the switch
        // never sees null.
        return new Server(server.getName(), server.getError().map(this::load), list);
    }

    /**
     * Each error constant is mapped to the same-named constant on the other side; a constant
     * without a case throws IllegalStateException instead of being dropped.
     */
    private Server.Error load(SqlServer.Error error) {
        switch (error) {
            case OFFLINE:
                return Server.Error.OFFLINE;
            default:
                throw new IllegalStateException("unknown sql server error: " + error);
        }
    }

    private Instance load(SqlInstance instance) {
        List<Database> list = Lists.newArrayListWithCapacity(instance.getDatabases().size());
        for (SqlDatabase database : instance.getDatabases()) {
            list.add(load(database));
        }
        return new Instance(instance.getName(), instance.getError().map(this::load), list);
    }

    private Instance.Error load(SqlInstance.Error error) {
        switch (error) {
            case OFFLINE:
                return Instance.Error.OFFLINE;
            default:
                throw new IllegalStateException("unknown sql instance error: " + error);
        }
    }

    private Database load(SqlDatabase database) {
        return new Database(database.getName(), database.getError().map(this::load));
    }

    /**
     * Database errors have four mapped cases, mirrored exactly by the save direction; both
     * switches must be kept in step when a constant is added.
     */
    private Database.Error load(SqlDatabase.Error error) {
        switch (error) {
            case OFFLINE:
                return Database.Error.OFFLINE;
            case BACKUP_FAILED:
                return Database.Error.BACKUP_FAILED;
            case MASTER_NOT_RESTORABLE:
                return Database.Error.MASTER_NOT_RESTORABLE;
            case SERVER_NAME_CHANGED:
                return Database.Error.SERVER_NAME_CHANGED;
            default:
                throw new IllegalStateException("unknown sql database error: " + error);
        }
    }

    /**
     * Mirrors load(Iterable) level by level, giving one transfer server per model server in the
     * same order.
     */
    public List<SqlServer> save(Iterable<Server> servers) {
        List<SqlServer> list = Lists.newArrayListWithExpectedSize(1);
        for (Server server : servers) {
            list.add(save(server));
        }
        return list;
    }

    private SqlServer save(Server server) {
        List<SqlInstance> list = Lists.newArrayListWithCapacity(server.getInstances().size());
        for (Instance instance : server.getInstances()) {
            list.add(save(instance));
        }
        return new SqlServer(server.getName(), server.getError().map(this::save), list);
    }

    private SqlServer.Error save(Server.Error error) {
        switch (error) {
            case OFFLINE:
                return SqlServer.Error.OFFLINE;
            default:
                throw new IllegalStateException("unknown sql server error: " + error);
        }
    }

    private SqlInstance save(Instance instance) {
        List<SqlDatabase> list = Lists.newArrayListWithCapacity(instance.getDatabases().size());
        for (Database database : instance.getDatabases()) {
            list.add(save(database));
        }
        return new SqlInstance(instance.getName(), instance.getError().map(this::save), list);
    }

    private SqlInstance.Error save(Instance.Error error) {
        switch (error) {
            case OFFLINE:
                return SqlInstance.Error.OFFLINE;
            default:
                throw new IllegalStateException("unknown sql instance error: " + error);
        }
    }

    private SqlDatabase save(Database database) {
        return new SqlDatabase(database.getName(), database.getError().map(this::save));
    }

    /**
     * Inverse of the database error load mapping; an unmapped constant fails with
     * IllegalStateException.
     */
    private SqlDatabase.Error save(Database.Error error) {
        switch (error) {
            case OFFLINE:
                return SqlDatabase.Error.OFFLINE;
            case BACKUP_FAILED:
                return SqlDatabase.Error.BACKUP_FAILED;
            case MASTER_NOT_RESTORABLE:
                return SqlDatabase.Error.MASTER_NOT_RESTORABLE;
            case SERVER_NAME_CHANGED:
                return SqlDatabase.Error.SERVER_NAME_CHANGED;
            default:
                throw new IllegalStateException("unknown sql database error: " + error);
        }
    }
}
