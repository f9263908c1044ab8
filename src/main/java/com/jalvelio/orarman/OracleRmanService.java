/*
 * Keeps the Oracle RMAN configuration in one JSON settings file under the config path. That
 * configuration is the servers by host, each with its databases and table spaces, plus the
 * User-layer selection. The file is loaded lazily on first use and rewritten whole after each
 * change. Adding or editing a database first opens a TNS connection to learn the instance name and
 * table spaces, then stores the credentials under the database's credentials id and saves the
 * server. The connection and RMAN tests read those credentials back to rebuild the same connection
 * details. The methods that change settings synchronize on this service, so the in-memory settings
 * and the file change together.
 */
package com.jalvelio.orarman;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.common.feature.MutableFeatureService;
import com.jalvelio.common.feature.SelectableFeatureService;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.credentials.CredentialTransferModel;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.credentials.CredentialsType;
import com.jalvelio.dto.orarman.OracleRmanConnectionType;
import com.jalvelio.orarman.interop.HealthCheckResults;
import com.jalvelio.orarman.interop.NetAuthCredentials;
import com.jalvelio.orarman.interop.NetConnectId;
import com.jalvelio.orarman.interop.OracleInterop;
import com.jalvelio.orarman.interop.RmanInvoker;
import com.jalvelio.orarman.interop.RmanInvokerException;
import com.jalvelio.orarman.interop.TnsConnection;
import com.jalvelio.orarman.interop.TnsConnectionInfo;
import com.jalvelio.orarman.settings.OracleRmanDiscoveredServer;
import com.jalvelio.orarman.settings.OracleRmanOnDiskSettings;
import com.jalvelio.orarman.settings.OracleRmanOnDiskSettings.Database;
import com.jalvelio.orarman.settings.OracleRmanOnDiskSettings.Server;
import com.jalvelio.orarman.settings.OracleRmanOnDiskSettings.TableSpace;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.StandardSelectionEditor;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.service.credentials.CredentialsManagerService;
import com.jalvelio.service.credentials.NoCredentialPasswordException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The Oracle databases backed up through RMAN: the servers and databases the user configured, kept
 * with their selection in the config folder, their connection checks and the health checks. A
 * database is known by its instance name on its server; its password stays in the credentials store.
 */
@Service
public class OracleRmanService implements SelectableFeatureService, MutableFeatureService {
    private static final Logger LOGGER = LoggerFactory.getLogger(OracleRmanService.class);
    /**
     * Resolved against the config path both for reading and for writing.
     */
    static final String SETTINGS_FILE = "OracleRmanSettings.json";
    /**
     * Port used whenever a database has none, both for connecting and in the RMAN connect string.
     */
    private static final int DEFAULT_PORT = 1521;

    private final ConfigPath configPath;
    private final ObjectMapper objectMapper;
    private final CredentialsManagerService credentialsManager;
    private final StringResource strRes;
    private final FileService fileService;
    private final RmanDumpFileService rmanDumpFileService;
    private final TreePathFactory treePathFactory;
    /**
     * Made here rather than injected. Only isSupported uses this instance; connections go through
     * OracleInterop's static getConnection.
     */
    private final OracleInterop oracleInterop = new OracleInterop();
    /**
     * Null until settings() first loads the file. saveServer and forgetNode replace this object,
     * while editSelection sets its selection model in place.
     */
    private OracleRmanOnDiskSettings settings;
    /**
     * Created alongside the first load in settings(). It holds the User layer that editSelection
     * changes and then serializes back into settings.
     */
    private BasicLayeredSelectionModelEditor selectionEditor;

    @Autowired
    public OracleRmanService(ConfigPath configPath, ObjectMapper objectMapper, CredentialsManagerService credentialsManager,
            StringResource strRes, FileService fileService, RmanDumpFileService rmanDumpFileService,
            TreePathFactory treePathFactory) {
        this.configPath = configPath;
        this.objectMapper = objectMapper;
        this.credentialsManager = credentialsManager;
        this.strRes = strRes;
        this.fileService = fileService;
        this.rmanDumpFileService = rmanDumpFileService;
        this.treePathFactory = treePathFactory;
    }

    public boolean isSupported() {
        return oracleInterop.potentiallyInstalled();
    }

    /**
     * Discovered servers are made in the settings package only (their constructor is package-private),
     * and nothing there discovers any yet, so the list holds none.
     */
    public List<OracleRmanDiscoveredServer> getDiscoveredServers() {
        return Collections.emptyList();
    }

    public synchronized List<Server> getConfiguredServers() {
        // The first call triggers the lazy load, and a file that cannot be read surfaces as
        // UncheckedIOException.
        return settings().getServers();
    }

    public synchronized List<Database> getDatabases(String serverId) {
        // An unknown server gives an empty list rather than an error.
        return findServer(serverId).map(Server::getDatabases).orElse(Collections.emptyList());
    }

    /**
     * Connects to the database to learn its instance name and table spaces, stores the credentials
     * and adds the database to its server, creating the server when it is new.
     */
    public synchronized Database addDatabase(String serverId, String username, Optional<String> password,
            OracleRmanConnectionType connectionType, String connectionName, String oracleHome, String outputPath,
            OptionalInt port) throws IOException, SQLException {
        // A fresh credentials id for each new database. Nothing is stored under it unless both
        // connecting and the duplicate check succeed.
        UUID credentialsId = UUID.randomUUID();
        // A failed connection is thrown as OracleRmanConnectionException before any credentials or
        // settings are written. An absent password is sent as an empty string.
        Database database = connect(serverId, credentialsId, username, password.orElse(""), connectionType,
                connectionName, oracleHome, outputPath, port);
        // Databases are keyed by the instance name the server reports, not by connectionName. Two
        // connection names that reach the same instance are therefore rejected here with
        // IllegalArgumentException.
        Preconditions.checkArgument(findDatabase(serverId, database.getName()).isEmpty(),
                "database %s is already configured on %s", database.getName(), serverId);
        storeCredentials(credentialsId, username, password.orElse(""));
        // Copied into a mutable list, since getDatabases returns the immutable empty list for a
        // server not yet configured.
        List<Database> databases = Lists.newArrayList(getDatabases(serverId));
        databases.add(database);
        // saveServer replaces any server with this host and writes the file, so a new server is
        // created simply by saving it.
        saveServer(new Server(serverId, databases));
        return database;
    }

    /**
     * As addDatabase, for a database already configured; an absent password keeps the stored one.
     */
    public synchronized Database editDatabase(String serverId, String databaseId, String username,
            Optional<String> password, OracleRmanConnectionType connectionType, String connectionName,
            String oracleHome, String outputPath, OptionalInt port) throws IOException, SQLException {
        // Throws IllegalArgumentException when the database is not configured on that server.
        Database existing = getDatabase(serverId, databaseId);
        // The stored password is read only when none is given, so an edit without a password
        // reconnects with the old one.
        String newPassword = password.orElseGet(() -> storedPassword(existing));
        // The credentials id is kept, so the stored credentials are replaced rather than
        // duplicated.
        Database database = connect(serverId, existing.getCredentialsId(), username, newPassword, connectionType,
                connectionName, oracleHome, outputPath, port);
        // The instance reached may have a different name than databaseId. Example: editing sales
        // so that it reaches an instance named hr fails if hr is already configured on that
        // server; keeping the name sales passes.
        Preconditions.checkArgument(database.getName().equals(databaseId) || findDatabase(serverId, database.getName()).isEmpty(),
                "database %s is already configured on %s", database.getName(), serverId);
        storeCredentials(existing.getCredentialsId(), username, newPassword);
        // The old entry is removed by databaseId and the new one appended, so an edited database
        // moves to the end of its server's list.
        List<Database> databases = getDatabases(serverId).stream()
                .filter(it -> !it.getName().equals(databaseId)).collect(Collectors.toCollection(ArrayList::new));
        databases.add(database);
        saveServer(new Server(serverId, databases));
        return database;
    }

    /**
     * RMAN backs up an open database only in ARCHIVELOG mode; then RMAN itself must connect to it.
     */
    public HealthCheckResults.Result rmanTest(String serverId, String databaseId) throws SQLException {
        Database database = getDatabase(serverId, databaseId);
        String password = storedPassword(database);
        // A SQLException while opening this connection or reading the log mode reaches the caller,
        // unlike the RMAN failures below.
        try (TnsConnection connection = OracleInterop.getConnection(connectionInfo(serverId, database, password))) {
            // Without ARCHIVELOG mode the result fails at once and RMAN is never started.
            if (!connection.isArchiveLogMode()) {
                return new HealthCheckResults.Result(false, "The database " + databaseId + " is not in ARCHIVELOG mode");
            }
        }
        List<String> output = new ArrayList<>();
        // Both of RMAN's output streams feed this one list in the order lines arrive.
        Consumer<String> lines = output::add;
        try {
            // The connect command puts the user name, password and connect string into one quoted
            // SYSDBA target. EXIT then ends the RMAN session.
            new RmanInvoker(database.getOracleHome(), strRes, fileService, rmanDumpFileService).invokeRmanCommands(
                    lines::accept, lines::accept,
                    "CONNECT TARGET '" + username(database) + "/" + password + "@" + connectString(serverId, database) + " AS SYSDBA';",
                    "EXIT;");
            // On success, the result text is RMAN's collected output, joined with the platform
            // line separator.
            return new HealthCheckResults.Result(true, String.join(System.lineSeparator(), output));
        } catch (RmanInvokerException e) {
            // An RMAN failure becomes a failed result carrying the exception message instead of
            // being thrown.
            LOGGER.warn("RMAN could not connect to {} on {}", databaseId, serverId, e);
            return new HealthCheckResults.Result(false, e.getMessage());
        }
    }

    public HealthCheckResults.Result netConnectionTest(String serverId, String databaseId) {
        Database database = getDatabase(serverId, databaseId);
        // Uses the stored credentials only. The result carries the server's banner on success and
        // the SQL error message on failure.
        try (TnsConnection connection = OracleInterop.getConnection(connectionInfo(serverId, database, storedPassword(database)))) {
            return new HealthCheckResults.Result(true, connection.getBanner());
        } catch (SQLException e) {
            return new HealthCheckResults.Result(false, e.getMessage());
        }
    }

    // SelectableFeatureService impl: databases are selected as nodes <server>/<database>, in the User layer.

    @Override
    public synchronized void includeNode(TreePath path, OptionalLong filterId) throws IOException {
        // A filter id makes this throw IllegalStateException; this selection has no filters.
        Preconditions.checkState(filterId.isEmpty(), "filters unsupported");
        editSelection(editor -> editor.includeNode(path));
    }

    @Override
    public synchronized void removeNode(TreePath path, OptionalLong filterId) throws IOException {
        Preconditions.checkState(filterId.isEmpty(), "filters unsupported");
        editSelection(editor -> editor.removeNode(path));
    }

    @Override
    public synchronized void excludeNode(TreePath path, OptionalLong filterId) throws IOException {
        Preconditions.checkState(filterId.isEmpty(), "filters unsupported");
        editSelection(editor -> editor.excludeNode(path));
    }

    @Override
    public synchronized void clearNode(TreePath path) throws IOException {
        // clearNode takes no filter id, so it has no such check.
        editSelection(editor -> editor.clearNode(path));
    }

    @Override
    public void includeItem(TreePath path) throws IOException {
        // Databases are selected only as nodes, so every item operation throws.
        throw new UnsupportedOperationException("oracle rman databases are nodes");
    }

    @Override
    public void removeItem(TreePath path) throws IOException {
        throw new UnsupportedOperationException("oracle rman databases are nodes");
    }

    @Override
    public void excludeItem(TreePath path) throws IOException {
        throw new UnsupportedOperationException("oracle rman databases are nodes");
    }

    // MutableFeatureService impl: forgetting a server or database removes it and its selection.

    @Override
    public void rememberNode(TreePath path) throws IOException {
        // Nodes come into being only through addDatabase, which needs the connection details.
        throw new UnsupportedOperationException("databases are added through their connection details");
    }

    @Override
    public synchronized void forgetNode(TreePath path) throws IOException {
        // The path is read as host, then an optional database name, and it needs at least one
        // name. Example: [db1] removes server db1 with all its databases, while [db1, sales] keeps
        // db1 and drops only its database sales.
        String[] names = path.toStringArray();
        // With one name, the matching servers are filtered out. With two, the matching server is
        // rebuilt without that database and the others pass unchanged. A server left with no
        // databases stays in the list.
        List<Server> servers = settings().getServers().stream()
                .filter(server -> names.length > 1 || !server.getHost().equals(names[0]))
                .map(server -> names.length > 1 && server.getHost().equals(names[0])
                        ? new Server(server.getHost(), server.getDatabases().stream()
                                .filter(database -> !database.getName().equals(names[1])).collect(Collectors.toList()))
                        : server)
                .collect(Collectors.toList());
        // The old selection model is carried over. editSelection then clears the node's selection
        // and writes servers and selection in a single save.
        settings = new OracleRmanOnDiskSettings(servers, settings.getSelectionModel());
        editSelection(editor -> editor.clearNode(path));
    }

    @Override
    public void rememberItem(TreePath path) throws IOException {
        throw new UnsupportedOperationException("oracle rman databases are nodes");
    }

    @Override
    public void forgetItem(TreePath path) throws IOException {
        throw new UnsupportedOperationException("oracle rman databases are nodes");
    }

    private Database connect(String serverId, UUID credentialsId, String username, String password,
            OracleRmanConnectionType connectionType, String connectionName, String oracleHome, String outputPath,
            OptionalInt port) {
        // The connection type is mapped by enum constant name, so each OracleRmanConnectionType
        // needs a NetConnectId.Type of the same name or valueOf throws.
        TnsConnectionInfo info = new TnsConnectionInfo(serverId, port.orElse(DEFAULT_PORT), new NetAuthCredentials(
                username, password, new NetConnectId(connectionName, NetConnectId.Type.valueOf(connectionType.name()))));
        try (TnsConnection connection = OracleInterop.getConnection(info)) {
            List<TableSpace> tableSpaces = connection.getTableSpaceList().stream()
                    .map(it -> new TableSpace(it.getName(), it.getStatus(), it.getContents(), it.getAllocationType(), it.isLogging()))
                    .collect(Collectors.toList());
            // The instance name the server reports becomes the database's name and key.
            return new Database(connection.getInstanceName(), credentialsId, connectionType, connectionName, oracleHome,
                    outputPath, null, null, port, Optional.empty(), tableSpaces);
        } catch (SQLException e) {
            // Wrapped in an unchecked exception, so addDatabase and editDatabase pass it on even
            // though they declare SQLException.
            throw new OracleRmanConnectionException("Could not connect to the Oracle instance " + connectionName + " on " + serverId, e);
        }
    }

    private TnsConnectionInfo connectionInfo(String serverId, Database database, String password) {
        // Built from a stored database the same way connect builds it from user input, with the
        // user name read back from the credentials store.
        return new TnsConnectionInfo(serverId, database.getPort().orElse(DEFAULT_PORT), new NetAuthCredentials(username(database),
                password, new NetConnectId(database.getConnectionName(), NetConnectId.Type.valueOf(database.getConnectionType().name()))));
    }

    private String connectString(String serverId, Database database) {
        // Example: server db1 with no stored port and connection name sales gives //db1:1521/sales
        // for any type but SID. For the SID type it gives a full DESCRIPTION with HOST=db1,
        // PORT=1521 and SID=sales.
        String address = serverId + ":" + database.getPort().orElse(DEFAULT_PORT);
        return database.getConnectionType() == OracleRmanConnectionType.SID
                ? "(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=" + serverId + ")(PORT=" + database.getPort().orElse(DEFAULT_PORT)
                        + "))(CONNECT_DATA=(SID=" + database.getConnectionName() + ")))"
                : "//" + address + "/" + database.getConnectionName();
    }

    private String username(Database database) {
        // Falls back to sys when no credentials are stored under the database's id.
        return credentialsManager.getCredentialModel(database.getCredentialsId()).map(CredentialsModel::getUsername).orElse("sys");
    }

    private String storedPassword(Database database) {
        // Missing credentials give an empty password rather than an error.
        return credentialsManager.getCredentialModel(database.getCredentialsId())
                .map(CredentialsModel::getPassword).orElse("");
    }

    private void storeCredentials(UUID credentialsId, String username, String password) throws IOException {
        try {
            // Stored under the given id as NETWORK credentials, replacing any earlier entry with
            // that id.
            credentialsManager.addOrReplaceCredentialsModel(new CredentialTransferModel(credentialsId, CredentialsType.NETWORK,
                    new CredentialsModel(username, password)));
        } catch (NoCredentialPasswordException | NoSuchAlgorithmException e) {
            // Both credential-store failures become IOException, which the calling add and edit
            // methods declare.
            throw new IOException("The database credentials could not be stored", e);
        }
    }

    private Optional<Server> findServer(String serverId) {
        // Servers are matched by host, and the first match wins.
        return settings().getServers().stream().filter(server -> server.getHost().equals(serverId)).findFirst();
    }

    private Optional<Database> findDatabase(String serverId, String databaseId) {
        return getDatabases(serverId).stream().filter(database -> database.getName().equals(databaseId)).findFirst();
    }

    /**
     * Synchronized, so the unsynchronized test methods read the settings under the same lock as
     * the methods that edit them.
     */
    private synchronized Database getDatabase(String serverId, String databaseId) {
        return findDatabase(serverId, databaseId).orElseThrow(() -> new IllegalArgumentException(
                "no database " + databaseId + " configured on " + serverId));
    }

    private void saveServer(Server server) throws IOException {
        // Any server with the same host is dropped and the new one appended. The settings are
        // rebuilt with the selection model kept and are written to disk at once.
        List<Server> servers = settings().getServers().stream()
                .filter(it -> !it.getHost().equals(server.getHost())).collect(Collectors.toCollection(ArrayList::new));
        servers.add(server);
        settings = new OracleRmanOnDiskSettings(servers, settings.getSelectionModel());
        save();
    }

    private void editSelection(Consumer<StandardSelectionEditor> edit) throws IOException {
        // Called only for its side effect: it makes sure settings and selectionEditor are loaded
        // before the editor is used.
        settings();
        edit.accept(selectionEditor.getLayerEditor(Authority.User));
        // The whole User layer is serialized back, not just the changed node.
        settings.setSelectionModel(SelectionIO.save(selectionEditor.build(), Authority.User));
        save();
    }

    private OracleRmanOnDiskSettings settings() {
        // Loaded once; later calls return the cached object, so changes made to the file by
        // anything outside this service are not seen.
        if (settings == null) {
            Path path = configPath.resolve(SETTINGS_FILE);
            try {
                // A missing file starts with empty settings and no selection model.
                settings = fileService.exists(path)
                        ? objectMapper.readValue(fileService.readAllBytes(path), OracleRmanOnDiskSettings.class)
                        : new OracleRmanOnDiskSettings(Collections.emptyList());
            } catch (IOException e) {
                // Not replaced by empty settings, which the next save would write over the file.
                throw new UncheckedIOException("The Oracle RMAN settings " + path + " could not be read", e);
            }
            // The editor is made only here, alongside the first load of the settings.
            selectionEditor = new BasicLayeredSelectionModelEditor();
            // A null selection model leaves the editor empty.
            if (settings.getSelectionModel() != null) {
                SelectionIO.load(settings.getSelectionModel(), treePathFactory.create(), selectionEditor, Authority.User);
            }
        }
        return settings;
    }

    private void save() throws IOException {
        // Serializes the whole settings object, servers and selection together, into the settings
        // file.
        fileService.write(configPath.resolve(SETTINGS_FILE), objectMapper.writeValueAsBytes(settings));
    }
}
