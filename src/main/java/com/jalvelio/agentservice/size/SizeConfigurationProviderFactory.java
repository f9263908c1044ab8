/*
 * Keeps one set of injected collaborators and, on each createForSet call, builds a
 * SizeConfigurationProvider from them. Most dependencies are passed through unchanged. Two are
 * converted first: the content set factory becomes a loader lambda fixed to one backup set ID, and
 * the network connection manager factory provider is snapped into a factory. The factory keeps no
 * per-set state, so one instance can hand out providers for any number of backup sets. The
 * provider's configure call then does the real work with these values.
 */
package com.jalvelio.agentservice.size;

import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.agentservice.selection.SelectionModelEditorCreator;
import com.jalvelio.agentservice.selectionmodel.SelectionModelEditorContentSetFactory;
import com.jalvelio.backup.estimation.BackupEntryScanSettings;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileSelectionRegistry;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.disk.TreeWalkerFactory;
import com.jalvelio.network.NetworkConnectionManagerFactoryProvider;
import com.jalvelio.scan.calculator.CalculatorFunctionsFactory;
import com.jalvelio.service.files.NetworkVolumeManager;
import com.jalvelio.service.selectionmodel.SpecialPathResolverProvider;
import com.jalvelio.service.vss.VssServiceRegistry;
import com.jalvelio.shared.settings.VssEnabledSetting;
import com.jalvelio.shared.settings.VssProviderIdSetting;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.VssRequiredCheck;
import com.jalvelio.vss.model.VssPathResolverProvider;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring-managed singleton that holds the dependencies shared by size scans. createForSet turns
 * them into a provider scoped to one backup set.
 */
@Service
public class SizeConfigurationProviderFactory {
    /**
     * Shared with the provider for getSettingStore and getAccountId. It is also captured by the
     * loader lambda in createForSet, which calls getSettingStore each time the loader runs, apart
     * from the call configure makes before loading.
     */
    private final AccountSettingsManager accountSettingsManager;
    /**
     * Passed through. The provider reads the tree path factory and the storage system from it on
     * every configure call.
     */
    private final StorageSystemService storageSystemService;
    /**
     * Passed through. The provider calls isSupported on it to decide VSS mode and to choose
     * whether to log, and builds the enabled VSS client factory from it.
     */
    private final VolumeShadowCopyService volumeShadowCopyService;
    /**
     * Never handed to the provider directly. It is reached only through the loader lambda, which
     * calls loadSet with the backup set ID given to createForSet.
     */
    private final SelectionModelEditorContentSetFactory selectionModelEditorContentSetFactory;
    private final VssRequiredCheck vssRequiredCheck;
    private final TreeWalkerFactory treeWalkerFactory;
    /**
     * Passed through. On each configure call the provider snaps its size services, keeps only
     * those with a selection and initialises them.
     */
    private final VssServiceRegistry vssServiceRegistry;
    private final VssPathResolverProvider vssPathResolverProvider;
    private final NetworkVolumeManager networkVolumeManager;
    private final FileSelectionRegistry fileSelectionRegistry;
    /**
     * The provider never gets this object, only the factory returned by its snap() call. That snap
     * is taken once for each createForSet call.
     */
    private final NetworkConnectionManagerFactoryProvider networkConnectionManagerFactoryProvider;
    private final StringResource strRes;
    private final SpecialPathResolverProvider specialPathResolverProvider;
    private final VssEnabledSetting vssEnabledSetting;
    private final VssProviderIdSetting vssProviderIdSetting;
    private final BackupEntryScanSettings backupEntryScanSettings;
    private final CalculatorFunctionsFactory calculatorFunctionsFactory;
    /**
     * Passed through. The provider uses it on each configure call to build the file selection
     * model editor function from that call's setting store, issue handler and content set.
     */
    private final SelectionModelEditorCreator selectionModelEditorCreator;

    /**
     * Every dependency is injected by Spring through this constructor, and the fields are set once
     * here.
     */
    @Autowired
    public SizeConfigurationProviderFactory(
            TreeWalkerFactory treeWalkerFactory,
            StringResource strRes,
            AccountSettingsManager accountSettingsManager,
            StorageSystemService storageSystemService,
            VolumeShadowCopyService volumeShadowCopyService,
            SelectionModelEditorContentSetFactory selectionModelEditorContentSetFactory,
            VssServiceRegistry vssServiceRegistry,
            VssRequiredCheck vssRequiredCheck,
            VssPathResolverProvider vssPathResolverProvider,
            NetworkVolumeManager networkVolumeManager,
            FileSelectionRegistry fileSelectionRegistry,
            NetworkConnectionManagerFactoryProvider networkConnectionManagerFactoryProvider,
            SpecialPathResolverProvider specialPathResolverProvider,
            VssEnabledSetting vssEnabledSetting,
            VssProviderIdSetting vssProviderIdSetting,
            BackupEntryScanSettings backupEntryScanSettings,
            CalculatorFunctionsFactory calculatorFunctionsFactory,
            SelectionModelEditorCreator selectionModelEditorCreator
    )
    {
        // These assignments follow a different order from the parameters. Each line is an
        // independent field write, so the order has no effect.
        this.treeWalkerFactory = treeWalkerFactory;
        this.vssServiceRegistry = vssServiceRegistry;
        this.vssRequiredCheck = vssRequiredCheck;
        this.strRes = strRes;
        this.accountSettingsManager = accountSettingsManager;
        this.storageSystemService = storageSystemService;
        this.volumeShadowCopyService = volumeShadowCopyService;
        this.selectionModelEditorContentSetFactory = selectionModelEditorContentSetFactory;
        this.vssPathResolverProvider = vssPathResolverProvider;
        this.networkVolumeManager = networkVolumeManager;
        this.fileSelectionRegistry = fileSelectionRegistry;
        this.networkConnectionManagerFactoryProvider = networkConnectionManagerFactoryProvider;
        this.specialPathResolverProvider = specialPathResolverProvider;
        this.vssEnabledSetting = vssEnabledSetting;
        this.vssProviderIdSetting = vssProviderIdSetting;
        this.backupEntryScanSettings = backupEntryScanSettings;
        this.calculatorFunctionsFactory = calculatorFunctionsFactory;
        this.selectionModelEditorCreator = selectionModelEditorCreator;
    }

    /**
     * Each call returns a new provider. Callers that need a different backup set call this again
     * rather than reusing an earlier provider.
     */
    public SizeConfigurationProvider createForSet(UUID backupSetId) {
        // The content set loader is a lambda fixed to backupSetId, so it loads that set from
        // whatever setting store configure supplies.
        // networkConnectionManagerFactoryProvider.snap() runs here, not in configure. Every
        // configure call on the returned provider therefore uses the snapshot taken when the
        // provider was created.
        return new SizeConfigurationProvider(
                this.treeWalkerFactory,
                this.strRes,
                this.accountSettingsManager,
                this.storageSystemService,
                this.volumeShadowCopyService,
                () -> this.selectionModelEditorContentSetFactory.loadSet(this.accountSettingsManager.getSettingStore(), backupSetId),
                this.vssServiceRegistry,
                this.vssRequiredCheck,
                this.vssPathResolverProvider,
                this.networkVolumeManager,
                this.fileSelectionRegistry,
                this.networkConnectionManagerFactoryProvider.snap(),
                this.vssEnabledSetting,
                this.vssProviderIdSetting,
                this.backupEntryScanSettings,
                this.calculatorFunctionsFactory,
                this.selectionModelEditorCreator
        );
    }
}
