/*
 * Creates Win32StorageSystem instances for a given settings store. The volume API and the mount
 * output factory are built lazily, once, and shared by every storage system this service returns.
 * The volume API acquires backup privileges when it is created. Each getStorageSystem call builds
 * a fresh input service, volume filter and option set from the settings; the network share group
 * setting decides how network shares are grouped into devices.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.stream.DecoupledStreamProvider;
import com.jalvelio.disk.FakeRootsStorageSystem;
import com.jalvelio.disk.MountOutputFactory;
import com.jalvelio.disk.NetworkShareGroupMode;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.settings.StringSetting;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Win32StorageSystemService implements StorageSystemService {

    private static final Logger LOGGER = LoggerFactory.getLogger(Win32StorageSystemService.class);

    /**
     * One path factory shared by this service and every storage system it creates.
     */
    private final TreePathFactory treePathFactory = new TreePathFactory(false);
    private final StringResource strRes;
    private final StringSetting networkShareGroupMode;
    private final VolumeFilterService volumeFilterService;
    private final DecoupledStreamProvider decoupledStreamProvider;
    private Win32MountOutputFactory mountOutputFactory;
    private Win32VolumeApi volumeApi;

    public Win32StorageSystemService(StringResource strRes,
                                     StringSetting networkShareGroupModeSetting,
                                     VolumeFilterService volumeFilterService,
                                     DecoupledStreamProvider decoupledStreamProvider) {
        this.strRes = strRes;
        this.networkShareGroupMode = networkShareGroupModeSetting;
        this.volumeFilterService = volumeFilterService;
        this.decoupledStreamProvider = decoupledStreamProvider;
    }

    @Override
    public String getName() {
        return "win32";
    }

    @Override
    public TreePathFactory getTreePathFactory() {
        return this.treePathFactory;
    }

    /**
     * Synchronized so that concurrent callers share a single output factory instance.
     */
    public synchronized MountOutputFactory getMountOutputFactory() {
        if (this.mountOutputFactory == null) {
            this.mountOutputFactory = new Win32MountOutputFactory(this.strRes);
        }
        return this.mountOutputFactory;
    }

    /**
     * The field is assigned only after acquireBackupPrivileges succeeds. A failure throws
     * IllegalStateException and leaves the field null, so the next call tries again with a new
     * Win32VolumeApi.
     */
    private synchronized Win32VolumeApi getVolumeApi() {
        if (this.volumeApi == null) {
            final Win32VolumeApi volumeApi = new Win32VolumeApi(this.strRes);
            try {
                volumeApi.acquireBackupPrivileges();
            } catch (UnhandledVolumeApiException ex) {
                throw new IllegalStateException(this.strRes.getString("failed.to.acquire.backup.privilege"), ex);
            }
            this.volumeApi = volumeApi;
        }
        return this.volumeApi;
    }

    /**
     * Matching ignores case and uses the English locale, so it does not depend on the default
     * locale. Any other value, including "ALL" or a misspelling, maps to ALL; a null setting value
     * throws NullPointerException.
     */
    private NetworkShareGroupMode parseNetworkShareGroupMode(final SettingStore settingStore) {
        final String choice = networkShareGroupMode.getValue(settingStore);
        switch (choice.toUpperCase(Locale.ENGLISH)) {
            case "NONE":
                return NetworkShareGroupMode.NONE;
            case "SERVER":
                return NetworkShareGroupMode.SERVER;
            default:
                return NetworkShareGroupMode.ALL;
        }
    }

    @Override
    public synchronized StorageSystem getStorageSystem(final SettingStore settingStore) {
        final Win32VolumeApi volumeApi = getVolumeApi();

        final EnumSet<Win32Option> options = createOptions(settingStore);

        final Win32MountInputService inputService = new Win32MountInputService(this.strRes, this.decoupledStreamProvider);
        final MountOutputFactory outputFactory = getMountOutputFactory();

        final VolumeFilter volumeFilter = this.volumeFilterService.create(settingStore);

        return new Win32StorageSystem(volumeApi,
                volumeFilter,
                inputService,
                outputFactory,
                options,
                this.treePathFactory,
                this.strRes);
    }

    /**
     * A null collection means no fake roots and returns the plain storage system. Otherwise the
     * wrapper gets its own new input service but shares the output factory.
     */
    @Override
    public StorageSystem getStorageSystem(final SettingStore settingStore, final Collection<TreePath> fakeRoots) {
        // Fake roots stand in for the local volumes; their input is read like any local volume's.
        return null == fakeRoots ? getStorageSystem(settingStore)
                : new FakeRootsStorageSystem(getStorageSystem(settingStore), fakeRoots,
                        new Win32MountInputService(this.strRes, this.decoupledStreamProvider), getMountOutputFactory());
    }

    /**
     * SKIP_OFFLINE is always set. ALL adds nothing, so all shares share one device in
     * addNetworkVolume; SERVER adds NETWORK_SERVERS_PARALLEL (one device per server); NONE adds
     * NETWORK_SHARES_PARALLEL (one device per share).
     */
    private EnumSet<Win32Option> createOptions(final SettingStore settingStore) {
        final EnumSet<Win32Option> options = EnumSet.of(
                Win32Option.SKIP_OFFLINE
        );

        final NetworkShareGroupMode networkShareGroupMode = parseNetworkShareGroupMode(settingStore);
        LOGGER.debug("Network share group mode: {}", networkShareGroupMode);
        switch (networkShareGroupMode) {
            case ALL:
                break;
            case SERVER:
                options.add(Win32Option.NETWORK_SERVERS_PARALLEL);
                break;
            case NONE:
                options.add(Win32Option.NETWORK_SHARES_PARALLEL);
                break;
            default:
                throw new
                        IllegalStateException("unknown network share group mode: " + networkShareGroupMode);

        }
        return options;
    }
}
