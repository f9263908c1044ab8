/*
 * Keeps the persisted list of network servers and their shares, changes it on request and lets
 * callers browse the files on a configured share. Every change loads the model through
 * NetworkModelIO, edits a set of server entries, stores any share credentials in the credentials
 * manager under the share id, and writes the set back through saveNetworkModel. Browsing a share
 * first logs in through Win32NetworkService with the stored credentials, registers every
 * configured share with the storage system, and disconnects afterwards. The networkModel field is
 * set to null on each save and on each full listing, and getNetworkModel loads from disk while it
 * is null.
 */
package com.jalvelio.service.network;

import com.jalvelio.common.NetworkPath;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.feature.Feature;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.meta.MetaDataService;
import com.jalvelio.disk.NetworkVolume;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.dto.credentials.CredentialTransferModel;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.credentials.CredentialsType;
import com.jalvelio.dto.networks.NetworkModel;
import com.jalvelio.dto.networks.NetworkRequestLocationModel;
import com.jalvelio.dto.networks.NetworkRequestModel;
import com.jalvelio.dto.networks.NetworkRequestServerModel;
import com.jalvelio.dto.networks.NetworkRequestShareModel;
import com.jalvelio.dto.networks.NetworkServerModel;
import com.jalvelio.dto.networks.NetworkShareModel;
import com.jalvelio.dto.networks.NetworkShareTransferModel;
import com.jalvelio.dto.networks.NetworkTransferModel;
import com.jalvelio.errors.win32.NetworkNameNotFoundException;
import com.jalvelio.network.win32.Win32NetworkService;
import com.jalvelio.selection.NodeSelection;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.service.MutableFeatureService;
import com.jalvelio.service.authentication.InvalidCredentialsException;
import com.jalvelio.service.backupset.BackupSetService;
import com.jalvelio.service.credentials.CredentialsManagerService;
import com.jalvelio.service.credentials.NoCredentialPasswordException;
import com.jalvelio.service.credentials.model.CredentialEntryModel;
import com.jalvelio.service.credentials.model.CredentialsManagerModel;
import com.jalvelio.service.files.FilesService;
import com.jalvelio.service.files.StorageSystemFactory;
import com.jalvelio.service.files.model.FilesModel;
import com.jalvelio.service.files.model.Leaf;
import com.jalvelio.service.files.model.LeafNetworkVolume;
import com.jalvelio.settings.SettingStore;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.sun.jna.Platform;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.lang.Nullable;

/**
 * Spring component that serves as the network feature, the service that remembers and forgets
 * share nodes, and the source of the NetworkModel.json metadata.
 */
@Component
public class NetworkFeatureService implements Feature, MutableFeatureService, MetaDataService {

    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkFeatureService.class);

    private final BackupSetService backupSetService;
    private final NetworkModelIO networkModelIO;
    private final StorageSystemFactory storageSystemFactory;
    private final StringResource strRes;
    private final IssueHandler issueHandler;
    private final FilesService filesService;
    private final TreePathFactory treePathFactory;
    /**
     * Stores share credentials keyed by share id and supplies them again when a share is listed,
     * logged into or edited.
     */
    private final CredentialsManagerService credentialsmanagerservice;
    private final Win32NetworkService win32NetworkService;
    private final NetworkTesterService networkTesterService;

    /**
     * Set to null on each save and at the start of getAllNetworkVolumes so the next read goes to
     * disk.
     */
    private NetworkModel networkModel = null;

    @SuppressWarnings("squid:S00107")
    @Autowired
    public NetworkFeatureService(NetworkModelIO networkModelIO,
                                 BackupSetService backupSetService,
                                 StorageSystemFactory storageSystemFactory,
                                 StringResource strRes,
                                 TreePathFactory treePathFactory,
                                 CredentialsManagerService credentialsmanagerservice,
                                 @Nullable Win32NetworkService win32NetworkService,
                                 NetworkTesterService networkTesterService) {

        // The issue handler sends each issue to this class's logger with localized text, and the
        // files service is built here from the string resources rather than injected.
        this.backupSetService = backupSetService;
        this.networkModelIO = networkModelIO;
        this.storageSystemFactory = storageSystemFactory;
        this.strRes = strRes;
        this.issueHandler = issue -> issue.logIssue(strRes, LOGGER);
        this.filesService = new FilesService(strRes);
        this.treePathFactory = treePathFactory;
        this.credentialsmanagerservice = credentialsmanagerservice;
        this.win32NetworkService = win32NetworkService;
        this.networkTesterService = networkTesterService;
    }

    /**
     * JNA's platform check limits the feature to Windows hosts.
     */
    public boolean isSupported() {
        return Platform.isWindows();
    }

    /**
     * The setting store is ignored and the feature always reports itself enabled.
     */
    public boolean isEnabled(SettingStore settingStore) {
        return isEnabled();
    }

    public boolean isEnabled() {
        return true;
    }

    /**
     * Uses the network selection model without refreshing it, so the feature counts as empty until
     * at least one inclusion root is selected.
     */
    public boolean isEmpty(SettingStore settingStore) {
        return !backupSetService.getNetworkSelectionModel(false).hasInclusionRoots();
    }

    /**
     * Returns stored credentials only when the matching share has its credentials flag on. It is
     * empty when no configured share matches and throws when the text is not a network path.
     */
    public Optional<CredentialsModel> getNetworkCredentials(String volume) throws InvalidNetworkPathException {
        return getNetworkVolume(volume.toLowerCase())
                .flatMap(network -> network.isCredentialsEnabled() ? network.getCredentials() : Optional.empty());
    }

    /**
     * Returns the share's location and flag even when credentials are off, and rebuilds the
     * credentials from the username alone so the password is not passed on.
     */
    public Optional<NetworkRequestLocationModel> getTransferNetworkVolume(String volume) throws InvalidNetworkPathException {
        return getNetworkVolume(volume.toLowerCase())
                .flatMap(network -> {
                    Optional<CredentialsModel> credentialsModel = network.getCredentials()
                            .map(credentials -> new CredentialsModel(credentials.getUsername()));
                    return Optional.of(new NetworkRequestLocationModel(
                            network.getLocation(),
                            network.isCredentialsEnabled(),
                            credentialsModel));
                });
    }

    /**
     * Adding a brand new share draws fresh random ids for both the server and the share.
     */
    public String addNetworkVolume(NetworkShareTransferModel model)
            throws IOException,
            InvalidNetworkPathException,
            InvalidCredentialsException,
            DuplicateNetworkShareException,
            NetworkFailureException {

        return addNetworkVolume(model, UUID.randomUUID(), UUID.randomUUID());
    }

    /**
     * Merges one share into the saved model. shareId names the share being added or edited, and
     * serverId names the server it was under before, so an edit can move a share to another host.
     */
    @SuppressWarnings({"squid:S134"})
    public String addNetworkVolume(NetworkShareTransferModel model, UUID serverId, UUID shareId)
            throws IOException,
            InvalidNetworkPathException,
            InvalidCredentialsException,
            DuplicateNetworkShareException,
            NetworkFailureException {

        // Reads from disk rather than from the field, so edits always start from the saved state.
        NetworkModel diskModel = networkModelIO.load();

        UUID newServerID = serverId;
        String volume = model.getVolume();
        if (!NetworkPath.isNetworkPath(volume)) {
            String msg = strRes.getString("ui.network.volume.error");
            LOGGER.error(msg);
            throw new InvalidNetworkPathException(msg);
        }

        // The connection is tested before any edit, so an unreachable share or bad credentials
        // leaves the saved model and the stored credentials untouched.
        testNetworkConnection(model, shareId);

        // A mutable copy of the servers; toMap fails with IllegalStateException if two servers
        // share a name.
        Set<NetworkServerModel> servers = Sets.newHashSet(diskModel.getServers());
        Map<String, NetworkServerModel> serversMap = servers.stream()
                .collect(Collectors.toMap(NetworkServerModel::getName, server -> server));

        NetworkPath networkPath = NetworkPath.toNetworkSharePath(treePathFactory, volume);
        String serverName = networkPath.getServerName();
        String shareName = networkPath.getShareName();
        NetworkServerModel networkServerModel = serversMap.get(serverName);

        // Finds the server the share belonged to by id, which may differ from the server named in
        // the new path.
        Optional<NetworkServerModel> oldServer = servers.stream()
                .filter(server -> server.getId().equals(serverId))
                .findAny();

        // The host is not configured yet. If serverId is already taken by another server, the
        // share is taken off that server and the new host gets a fresh id, so two entries never
        // share an id.
        if (networkServerModel == null) {
            if (oldServer.isPresent()) {
                newServerID = UUID.randomUUID();
                NetworkServerModel oldNetworkServer = oldServer.get();
                removeOldShare(shareId, servers, oldNetworkServer, oldNetworkServer.getShares());
            }
            servers.add(new NetworkServerModel(newServerID,
                    serverName,
                    Sets.newHashSet(new NetworkShareModel(shareId, model.isFilesMarkedOfflineSkipped(), model.isCredentialsEnabled(), shareName, model.isUseLegacyTraversal()))));
        } else {
            // The host already exists, so its id is kept and the returned location points at it
            // whatever serverId was passed.
            newServerID = networkServerModel.getId();
            Set<NetworkShareModel> shares = Sets.newHashSet(networkServerModel.getShares());

            Map<String, NetworkShareModel> sharesMap = shares.stream()
                    .collect(Collectors.toMap(NetworkShareModel::getName, share -> share));

            NetworkShareModel networkShareModel = sharesMap.get(shareName);

            // An unchanged share is left as is; a share with another id is a duplicate
            if (networkShareModel != null
                    && (networkShareModel.isCredentialsEnabled() == model.isCredentialsEnabled()
                    || !shareId.equals(networkShareModel.getId()))) {
                // Example: \\srv\docs is saved with id A and a request for the same path with id B
                // arrives, so it is rejected as a duplicate. The same request with id A and the
                // same credentials flag is kept as it was. Only the flag and the id are compared
                // here.
                if (!shareId.equals(networkShareModel.getId())) {
                    String msg = MessageFormat.format(strRes.getString("Path supplied is already configured ''{0}''"), volume);
                    LOGGER.error(msg);
                    throw new DuplicateNetworkShareException(msg);
                }
            } else {
                // Reached for a new share name or for the same share with its credentials flag
                // switched. When the old server is this host, the working shares copy is passed so
                // the old entry is taken out of the set that gets the new one.
                oldServer.ifPresent(server -> removeOldShare(shareId, servers, server,
                        server.getId().equals(networkServerModel.getId()) ? shares : Sets.newHashSet(server.getShares())));

                shares.add(new NetworkShareModel(shareId, model.isFilesMarkedOfflineSkipped(), model.isCredentialsEnabled(), shareName, model.isUseLegacyTraversal()));

                // The host entry is rebuilt with its old id and the updated share set, since the
                // server model is built from a set and not changed in place.
                servers.remove(networkServerModel);
                servers.add(new NetworkServerModel(newServerID, networkServerModel.getName(), shares));
            }
        }

        // A move can leave the previous server with no shares, and such entries are dropped before
        // saving.
        servers.removeIf(server -> server.getShares().isEmpty());

        // Credentials are stored before the model is saved, so a failure here throws
        // InvalidCredentialsException and nothing is written.
        addNetworkCredentials(model, shareId);

        saveNetworkModel(servers);

        // Example: server id S and share id H give the location "S/H", the same form
        // getNetworkVolume builds.
        return MessageFormat.format("{0}/{1}", newServerID.toString(), shareId.toString());
    }

    @SuppressWarnings("squid:S134")
    public void removeShare(UUID serverId, UUID shareId) throws IOException, NoSuchAlgorithmException {
        NetworkModel diskModel = networkModelIO.load();
        Set<NetworkServerModel> servers = diskModel.getServers();

        Optional<NetworkServerModel> oldServer = servers.stream()
                .filter(server -> server.getId().equals(serverId))
                .findAny();

        if (oldServer.isPresent()) {
            Set<NetworkShareModel> shares = oldServer.get().getShares();
            removeOldShare(shareId, servers, oldServer.get(), shares);
        }

        credentialsmanagerservice.removeCredentialModel(shareId);
        servers.removeIf(server -> server.getShares().isEmpty());
        saveNetworkModel(servers);
    }

    public NetworkTransferModel getTransferModel(boolean refresh) {
        // The refresh flag goes to the backup set service, and the selection model is serialized
        // for transfer.
        BasicSelectionModel model = backupSetService.getNetworkSelectionModel(refresh);
        return new NetworkTransferModel(SelectionIO.save(model));
    }

    /**
     * Clears the field so later reads go to disk, and pairs each saved share with its credential
     * transfer model from the credentials manager.
     */
    public NetworkRequestModel getAllNetworkVolumes() throws IOException {
        networkModel = null;

        NetworkModel diskModel = networkModelIO.load();
        Set<NetworkRequestServerModel> servers = Sets.newHashSet();

        Set<NetworkServerModel> diskServers = diskModel.getServers();
        diskServers.forEach(server -> {
            Set<NetworkRequestShareModel> shares = Sets.newHashSet();
            server.getShares().forEach(share -> {
                Optional<CredentialsModel> credentialTransferModel = credentialsmanagerservice.getCredentialTransferModel(share.getId());
                shares.add(new NetworkRequestShareModel(share.getId(), share.getName(), share.isCredentialsEnabled(), credentialTransferModel));
            });
            servers.add(new NetworkRequestServerModel(server.getId(), server.getName(), shares));
        });
        return new NetworkRequestModel(servers);
    }

    /**
     * An empty path lists the configured shares as leaves without logging in. A deeper path logs
     * into its root share, registers all configured shares with the storage system and lists the
     * target folder.
     */
    public FilesModel getFilesModel(String[] requestedPath) {
        NetworkModel networkModel = getNetworkModel();
        StorageSystem storageSystem = storageSystemFactory.getStorageSystem();
        SelectionModel selectionModel = backupSetService.getNetworkSelectionModel(false);

        TreePath targetPath = storageSystem.getTreePathFactory().create(requestedPath);
        List<String> volumes = getVolumes(networkModel);
        if (requestedPath.length == 0) {
            return addNetworkLeaves(targetPath, selectionModel, volumes);
        }

        // 0 means the connection was made. -1 means the share is unknown, has no stored
        // credentials or has an invalid path, and any other value is the connect result, which
        // login has already reverted.
        int errorCode = login(targetPath);

        FilesModel files;
        try {
            volumes.forEach(name -> storageSystem.addNetworkVolume(name, issueHandler));

            files = filesService.getFiles(storageSystem, selectionModel, targetPath);
        } finally {
            // Only a connection that returned 0 is torn down and reverted. A failed login is
            // reverted inside login and a skipped one leaves nothing to undo.
            if (errorCode == 0) {
                win32NetworkService.disconnectToNetwork(targetPath.getRoot().getName());
                win32NetworkService.revert();
            }
        }

        return files;
    }

    /**
     * Package-private. While the field is null it loads from disk, and a load failure is logged
     * and replaced by an empty model, so callers never see the IOException.
     */
    NetworkModel getNetworkModel() {
        if (networkModel == null) {
            try {
                return networkModelIO.load();
            } catch (IOException ex) {
                LOGGER.error(strRes.getString("could.not.load.network.model"));
            }
        }
        return new NetworkModel();
    }

    @Override
    public void rememberNode(TreePath treePath) throws IOException, NetworkFailureException {
        // Only a server-and-share path can be remembered, and anything else fails with
        // IllegalArgumentException.
        Preconditions.checkArgument(NetworkPath.isNetworkShare(treePath), strRes.getString("add.network.volume.invalid.path"));

        StorageSystem storageSystem = storageSystemFactory.getStorageSystem();
        // The share is registered with the storage system and located before anything is saved, so
        // an unreachable name is reported as an invalid argument and not saved.
        NetworkVolume volume = storageSystem.addNetworkVolume(treePath.getFullPath(File.separator), issueHandler);

        try {
            storageSystem.getVolumeEntrySystem(volume, treePath).locate(treePath);
        } catch (NetworkNameNotFoundException ex) {
            throw new IllegalArgumentException(MessageFormat.format(
                    strRes.getString("add.network.volume.inaccessible.0"), "The network name cannot be found"), ex);
        } catch (IOException ex) {
            throw new IllegalArgumentException(
                    MessageFormat.format(strRes.getString("ui.network.volume.error"), ex.getMessage()), ex);
        }

        try {
            // The volume name from the storage system is saved without credentials under fresh
            // random ids. Path and duplicate errors become IllegalArgumentException, credential
            // and IO errors become IOException, and NetworkFailureException passes through
            // unchanged.
            addNetworkVolume(new NetworkShareTransferModel(volume.getName(), false, Optional.empty()));
        } catch (InvalidNetworkPathException ex) {
            throw new IllegalArgumentException(strRes.getString("add.network.volume.invalid.path"), ex);
        } catch (DuplicateNetworkShareException ex) {
            throw new IllegalArgumentException(strRes.getString("add.network.volume.duplicate"), ex);
        } catch (InvalidCredentialsException | IOException ex) {
            throw new IOException(strRes.getString("could.not.save.network.model"), ex);
        }
    }

    @Override
    public void rememberItem(TreePath treePath) throws IOException {
        // Only whole shares can be remembered, so single items are refused.
        throw new UnsupportedOperationException("remember item unsupported");
    }

    @Override
    public void forgetNode(TreePath treePath) throws IOException {
        // The selection under the share is cleared before the model entry is removed, and the path
        // is normalized through the storage system's volume name.
        Preconditions.checkArgument(NetworkPath.isNetworkShare(treePath));
        backupSetService.getNetworkSelectableFeatureService().clearNode(treePath);
        StorageSystem storageSystem = storageSystemFactory.getStorageSystem();
        NetworkVolume volume = storageSystem.addNetworkVolume(treePath.getFullPath(File.separator), issueHandler);

        try {
            // Encryption and IO failures while removing the credentials or saving are both
            // reported as a failure to save the network model.
            removeShare(NetworkPath.toNetworkSharePath(treePathFactory, volume.getName()));
        } catch (NoSuchAlgorithmException | IOException ex) {
            throw new IOException(strRes.getString("could.not.save.network.model"), ex);
        }
    }

    @Override
    public void forgetItem(TreePath treePath) throws IOException {
        throw new UnsupportedOperationException("forget item unsupported");
    }

    public Optional<MetaDataItem> metaData() {
        try {
            // Serializes the model as "NetworkModel.json", and a serialization failure is logged
            // and yields no metadata item.
            return Optional.of(new MetaDataItem(treePathFactory.create(new String[]{"NetworkModel.json"}), networkModelIO.toBytes(getNetworkModel())));
        } catch (IOException e) {
            LOGGER.error(strRes.getString("reading.meta.for.failed"), "NetworkModel.json", e);
            return Optional.empty();
        }
    }

    @SuppressWarnings({"squid:S1066", "squid:S3776"})
    private Optional<NetworkRequestLocationModel> getNetworkVolume(String volume) throws InvalidNetworkPathException {
        String volumeName = volume.toLowerCase();
        if (!NetworkPath.isNetworkPath(volumeName)) {
            String msg = MessageFormat.format(strRes.getString("ui.network.volume.error"), volumeName);
            LOGGER.error(msg);
            throw new InvalidNetworkPathException(msg);
        }

        // Normalizes the path to its server and share form so a deeper path still matches its
        // share.
        String networkPath = NetworkPath.toNetworkSharePath(treePathFactory, volumeName).getName();
        NetworkModel networkModel = getNetworkModel();
        for (NetworkServerModel server : networkModel.getServers()) {
            for (NetworkShareModel share : server.getShares()) {
                if (networkPath.equals(MessageFormat.format("\\\\{0}\\{1}", server.getName(), share.getName()))) {
                    UUID shareId = share.getId();
                    String location = MessageFormat.format("{0}/{1}", server.getId().toString(), shareId.toString());
                    Optional<CredentialsModel> credentialTransferModel = credentialsmanagerservice.getCredentialModel(shareId);
                    return Optional.of(new NetworkRequestLocationModel(
                            location,
                            share.isCredentialsEnabled(),
                            credentialTransferModel));
                }
            }
        }
        return Optional.empty();
    }

    @SuppressWarnings("squid:S134")
    private void removeShare(NetworkPath volume) throws IOException, NoSuchAlgorithmException {
        NetworkModel diskModel = networkModelIO.load();
        Set<NetworkServerModel> servers = diskModel.getServers();

        Optional<NetworkServerModel> oldServer = servers.stream()
                .filter(server -> server.getName().equals(volume.getServerName().toLowerCase()))
                .findAny();

        if (oldServer.isPresent()) {
            Set<NetworkShareModel> shares = oldServer.get().getShares();

            Optional<NetworkShareModel> oldShare = shares.stream()
                    .filter(share -> share.getName().equals(volume.getShareName().toLowerCase()))
                    .findAny();

            // With no matching share this still replaces the server entry with one holding the
            // same shares.
            removeOldShare(servers, oldServer.get(), shares, oldShare);

            if (oldShare.isPresent()) {
                credentialsmanagerservice.removeCredentialModel(oldShare.get().getId());
            }

            servers.removeIf(server -> server.getShares().isEmpty());
            saveNetworkModel(servers);
        }
    }

    private void saveNetworkModel(Set<NetworkServerModel> servers) throws IOException {
        // The field is cleared before the write, so it is null even when the save throws.
        networkModel = null;
        networkModelIO.save(new NetworkModel(servers));
    }

    /**
     * Builds one normalized share name per configured share, using the path factory's case
     * sensitivity, in the order the sets iterate.
     */
    private List<String> getVolumes(NetworkModel networkModel) {
        List<String> volumes = Lists.newArrayList();

        Set<NetworkServerModel> servers = networkModel.getServers();
        servers.forEach(server -> server.getShares().forEach(share -> volumes.add(NetworkPath.toNetworkSharePath(
                server.getName(),
                share.getName(),
                treePathFactory.isCaseSensitive()).getName())));

        return volumes;
    }

    /**
     * Runs only when the request carries credentials, whatever its credentials flag, and stores
     * them as NETWORK credentials under the share id, replacing any earlier entry.
     */
    private void addNetworkCredentials(NetworkShareTransferModel model, UUID shareId) throws InvalidCredentialsException {
        Optional<CredentialsModel> credentials = model.getCredentials();
        if (credentials.isPresent()) {
            try {
                credentialsmanagerservice.addOrReplaceCredentialsModel(new CredentialTransferModel(
                        shareId,
                        CredentialsType.NETWORK,
                        credentials.get()));
            } catch (NoCredentialPasswordException | NoSuchAlgorithmException | IOException e) {
                // Encryption, missing-password and IO failures are all reported as invalid
                // credentials naming the volume.
                String message = MessageFormat.format(strRes.getString("Could not save credentials for network path ''{0}''"), model.getVolume());
                LOGGER.error(message);
                throw new InvalidCredentialsException(message);
            }
        }
    }

    /**
     * The share is removed from the given set, which may be a copy. The old server entry is then
     * swapped for one with the same id and name and the remaining shares, or dropped when none
     * remain.
     */
    private void removeOldShare(Set<NetworkServerModel> servers, NetworkServerModel oldServer, Set<NetworkShareModel> shares, Optional<NetworkShareModel> oldShare) {
        oldShare.ifPresent(shares::remove);

        servers.remove(oldServer);
        if (!shares.isEmpty()) {
            servers.add(new NetworkServerModel(oldServer.getId(), oldServer.getName(), shares));
        }
    }

    /**
     * Each configured share becomes a leaf under the root, with its selection state looked up at
     * root plus share name, or null when it has none.
     */
    private FilesModel addNetworkLeaves(TreePath targetPath, SelectionModel selectionModel, List<String> volumes) {
        List<Leaf> list = Lists.newArrayList();
        for (String volume : volumes) {
            TreePath mountPoint = targetPath.append(volume);
            NodeSelection selection = selectionModel.getSelectionState(new SelectionNode(mountPoint)).orElse(null);
            list.add(new LeafNetworkVolume(volume, selection));
        }

        return new FilesModel(targetPath.toStringArray(), selectionModel, list);
    }

    /**
     * The share is looked up by id among the old server's own shares but removed from the set
     * passed in, so the caller decides which set is edited.
     */
    private void removeOldShare(UUID shareId, Set<NetworkServerModel> servers, NetworkServerModel oldServer, Set<NetworkShareModel> shares) {
        Set<NetworkShareModel> oldShares = oldServer.getShares();

        Optional<NetworkShareModel> oldShare = oldShares.stream()
                .filter(share -> share.getId().equals(shareId))
                .findAny();

        removeOldShare(servers, oldServer, shares, oldShare);
    }

    private void testNetworkConnection(NetworkShareTransferModel model, UUID shareId) throws InvalidCredentialsException, NetworkFailureException {
        // Credentials take part in the test only when the credentials flag is on, and a blank
        // password is filled from the store.
        Optional<CredentialsModel> credentialsModel = model.isCredentialsEnabled() ? getCredentials(model, shareId) : Optional.empty();

        String volumePath = model.getVolume();

        networkTesterService.testNetworkConnection(volumePath, credentialsModel, issueHandler, false);
    }

    /**
     * A blank password means the stored one is reused. The manager entry with this share id gives
     * a credentials id, and the credentials with that id supply the password. Example: username
     * "bob" with an empty password for share X returns "bob" with X's stored password.
     */
    private Optional<CredentialsModel> getCredentials(NetworkShareTransferModel transferModel, UUID shareId) throws InvalidCredentialsException {
        Optional<CredentialsModel> credentialsModel = transferModel.getCredentials();

        if (credentialsModel.isPresent()) {
            CredentialsModel credentials = credentialsModel.get();

            if (Strings.isNullOrEmpty(credentials.getPassword())) {
                CredentialsManagerModel model = credentialsmanagerservice.getCredentialsManagerModel();
                Optional<CredentialsModel> credential = model.getEntries().stream()
                        .filter(entry -> entry.getId().equals(shareId))
                        .findAny()
                        .flatMap(entry -> model.getCredentials().stream()
                                .filter(credentialsEntry -> credentialsEntry.getCredentialsId().equals(entry.getCredentialsId()))
                                .map(CredentialEntryModel::getCredentials)
                                .findAny());

                // A blank password with nothing stored for the share cannot be tested or saved, so
                // it is rejected.
                if (!credential.isPresent()) {
                    throw new InvalidCredentialsException("No previously stored credentials found");
                }

                return Optional.of(new CredentialsModel(credentials.getUsername(), credential.get().getPassword()));
            }

            return Optional.of(credentials);
        }
        return Optional.empty();
    }

    /**
     * Logs in only for a configured share that has stored credentials, and returns -1 without
     * touching the Windows session otherwise.
     */
    private int login(TreePath targetPath) {
        try {
            String networkPath = targetPath.getRoot().getName();

            Optional<NetworkRequestLocationModel> networkVolume = getNetworkVolume(networkPath);
            if (!networkVolume.isPresent()) {
                return -1;
            }

            Optional<CredentialsModel> credentialsModel = networkVolume.get().getCredentials();
            if (!credentialsModel.isPresent()) {
                return -1;
            }

            CredentialsModel credentials = credentialsModel.get();

            win32NetworkService.login();
            // Starts at -1 so an exception from connectToNetwork also takes the revert path in the
            // finally block.
            int result = -1;
            try {
                result = win32NetworkService.connectToNetwork(networkPath, credentials.getUsername(), credentials.getPassword());
            } finally {
                // Any result other than 0 undoes the login here, which is why getFilesModel tears
                // down only on 0.
                if (result != 0) {
                    win32NetworkService.revert();
                }
            }
            return result;
        } catch (InvalidNetworkPathException e) {
            LOGGER.error("ui.network.volume.error");
            return -1;
        }
    }
}
