/*
 * Keeps two cached selection models of the backup set, one for local volumes and one for network
 * volumes, loaded through BackupSetIO on first use and dropped whenever a filter changes. The
 * SelectableFeatureService views send every change through edit(), which applies it to the User
 * layer of the chosen model, replaces that cached model, writes both models back to the set file
 * and posts a SettingsChangedEvent. Model access, edits and filter notifications all synchronize
 * on this instance, so they cannot interleave. Loading the network model needs the network volume
 * names, which networkRoots() reads directly from the set file's XML.
 */
package com.jalvelio.agentservice.backupset;

import com.jalvelio.common.NetworkPath;
import com.jalvelio.common.SettingsChangedEvent;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.ItemFilter;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.selection.basic.BasicStandardSelectionEditor;
import com.jalvelio.service.SelectableFeatureService;
import com.jalvelio.service.backupset.BackupSetService;
import com.jalvelio.service.filters.FilterChangeListener;
import com.jalvelio.service.filters.model.FilterService;
import com.jalvelio.service.locations.BackupSetLocation;
import com.jalvelio.settings.SettingStore;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;

import java.io.IOException;
import java.nio.file.Path;
import java.util.OptionalLong;
import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The default backup set split into its local and its network volumes. Edits go to the user
 * layer; the set file is then written again with both halves.
 */
public class BackupSetServiceImpl implements BackupSetService, FilterChangeListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(BackupSetServiceImpl.class);

    private final BackupSetIO backupSetIO;
    private final BackupSetLocation backupSetLocation;
    private final FilterService filterService;
    private final StringResource strRes;
    private final EventBus eventBus;
    private final TreePathFactory treePathFactory;
    private final SettingStore settingStore;

    /**
     * Null means the model is loaded from the set on next access; notifyFilterChanged resets both
     * to null.
     */
    private BasicSelectionModel localModel;
    private BasicSelectionModel networkModel;

    public BackupSetServiceImpl(BackupSetIO backupSetIO, BackupSetLocation backupSetLocation, FilterService filterService,
            StringResource strRes, EventBus eventBus, TreePathFactory treePathFactory, SettingStore settingStore) {
        this.backupSetIO = backupSetIO;
        this.backupSetLocation = backupSetLocation;
        this.filterService = filterService;
        this.strRes = strRes;
        this.eventBus = eventBus;
        this.treePathFactory = treePathFactory;
        this.settingStore = settingStore;
    }

    @Override
    public synchronized BasicSelectionModel getLocalSelectionModel(boolean refresh) {
        // A refresh discards the cached model and reloads it from disk; edits are already written
        // by edit(), so nothing made here is lost.
        if (refresh || localModel == null) {
            localModel = backupSetIO.loadLocalSelectionModel();
        }
        return localModel;
    }

    @Override
    public synchronized BasicSelectionModel getNetworkSelectionModel(boolean refresh) {
        if (refresh || networkModel == null) {
            // The network volume names are read from the set file on each load, so they match the
            // file at that moment.
            networkModel = backupSetIO.loadNetworkSelectionModel(networkRoots());
        }
        return networkModel;
    }

    @Override
    public SelectableFeatureService getLocalSelectableFeatureService() {
        // Each call returns a new view holding only the local/network flag; all its state lives in
        // this service.
        return new UserLayerEditing(false);
    }

    @Override
    public SelectableFeatureService getNetworkSelectableFeatureService() {
        return new UserLayerEditing(true);
    }

    /** The network shares the set names: the first path element of rules on network volumes. */
    private Set<String> networkRoots() {
        // A linked set keeps the volumes in document order and drops repeated names.
        Set<String> roots = Sets.newLinkedHashSet();
        try {
            // The whole set file is read and parsed; if reading or parsing fails, the failure is
            // logged at debug level and the empty set is returned, so the network model is loaded
            // with no roots.
            byte[] bytes = java.nio.file.Files.readAllBytes(backupSetLocation.resolvePath(settingStore));
            org.dom4j.Element root = new org.dom4j.io.SAXReader().read(new java.io.ByteArrayInputStream(bytes)).getRootElement();
            for (org.dom4j.Element volume : root.elements("volume")) {
                String name = volume.attributeValue("name", "");
                if (NetworkPath.isNetworkPath(name)) {
                    roots.add(name);
                }
            }
        } catch (IOException | org.dom4j.DocumentException ex) {
            LOGGER.debug(strRes.getString("could.not.get.backup.selection.from.disk"), ex);
        }
        return roots;
    }

    private synchronized void edit(boolean network, Consumer<BasicStandardSelectionEditor> change) throws IOException {
        // The getters are synchronized on the same instance, so calling them here re-enters the
        // lock; a model not yet cached is loaded first.
        BasicSelectionModel model = network ? getNetworkSelectionModel(false) : getLocalSelectionModel(false);
        BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor(model);
        // Only the User authority layer is edited; rules in other layers of the model stay as
        // loaded.
        change.accept(editor.getLayerEditor(Authority.User));
        // If the change throws, for example IllegalArgumentException for an unknown filter, this
        // point is never reached, so neither the cache nor the file changes.
        BasicSelectionModel edited = editor.build();
        if (network) {
            networkModel = edited;
        } else {
            localModel = edited;
        }
        Path path = backupSetLocation.resolvePath(settingStore);
        // Both halves are written together; the other half is loaded from disk first if it is not
        // cached. If the write throws IOException, the edited model stays cached and no event is
        // posted.
        backupSetIO.write(path, getLocalSelectionModel(false), getNetworkSelectionModel(false));
        // Posted only after the file has been written, so listeners see the new content on disk.
        eventBus.post(new SettingsChangedEvent(settingStore));
    }

    /**
     * The models hold the filters they name as they were when loaded: a changed or removed filter makes
     * them load again from the set on their next use.
     */
    @Override
    public synchronized void notifyFilterChanged(long id) {
        // Both models are dropped whatever the filter id, since either may name the filter.
        localModel = null;
        networkModel = null;
    }

    @Override
    public void notifyFilterRemoved(long id) {
        // A removed filter is handled like a changed one: both models load again on next use.
        notifyFilterChanged(id);
    }

    /**
     * Callers pass only present ids, since getAsLong would throw otherwise; an id the filter
     * service does not know gives IllegalArgumentException inside the edit.
     */
    private ItemFilter filter(OptionalLong filterId) {
        return filterService.getFilter(filterId.getAsLong())
                .orElseThrow(() -> new IllegalArgumentException("unknown filter " + filterId.getAsLong()))
                .getItemFilter();
    }

    /**
     * The network flag picks which model edit() changes; the same instance serves every call made
     * on it.
     */
    private final class UserLayerEditing implements SelectableFeatureService {
        private final boolean network;

        private UserLayerEditing(boolean network) {
            this.network = network;
        }

        @Override
        public void includeNode(TreePath path, OptionalLong filterId) throws IOException {
            edit(network, e -> {
                // With a filter id, the rule is bound to that filter's ItemFilter; without one,
                // the plain rule is used.
                if (filterId.isPresent()) {
                    e.includeNode(path, filter(filterId));
                } else {
                    e.includeNode(path);
                }
            });
        }

        @Override
        public void excludeNode(TreePath path, OptionalLong filterId) throws IOException {
            edit(network, e -> {
                if (filterId.isPresent()) {
                    e.excludeNode(path, filter(filterId));
                } else {
                    e.excludeNode(path);
                }
            });
        }

        @Override
        public void removeNode(TreePath path, OptionalLong filterId) throws IOException {
            edit(network, e -> {
                if (filterId.isPresent()) {
                    e.removeNode(path, filter(filterId));
                } else {
                    e.removeNode(path);
                }
            });
        }

        @Override
        public void clearNode(TreePath path) throws IOException {
            // Clearing a node takes no filter, so the rule is always the plain one.
            edit(network, e -> e.clearNode(path));
        }

        @Override
        public void includeItem(TreePath path) throws IOException {
            edit(network, e -> e.includeItem(path));
        }

        @Override
        public void excludeItem(TreePath path) throws IOException {
            edit(network, e -> e.excludeItem(path));
        }

        @Override
        public void removeItem(TreePath path) throws IOException {
            edit(network, e -> e.removeItem(path));
        }
    }
}
