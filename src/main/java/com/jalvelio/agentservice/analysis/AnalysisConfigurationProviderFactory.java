/*
 * Holds the collaborators Spring injects and turns them into task configuration providers on
 * request: create builds one for the scan analysis task and createForAnalysis builds one for the
 * system analysis task. Every call constructs a new provider from the same shared collaborators,
 * and nothing is cached. Both methods pass the content set as a lazy loader bound to the account's
 * setting store rather than as a loaded set.
 */
package com.jalvelio.agentservice.analysis;

import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.agentservice.selection.SelectionModelEditorCreator;
import com.jalvelio.agentservice.selectionmodel.SelectionModelEditorContentSetFactory;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileSelectionRegistry;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.disk.TreeWalkerFactory;
import com.jalvelio.network.NetworkConnectionManagerFactoryProvider;
import com.jalvelio.scan.calculator.CalculatorFunctionsFactory;
import com.jalvelio.service.vss.VssServiceRegistry;
import com.jalvelio.shared.settings.VssEnabledSetting;
import com.jalvelio.shared.settings.VssProviderIdSetting;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.VssRequiredCheck;
import com.jalvelio.vss.model.VssPathResolverProvider;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AnalysisConfigurationProviderFactory {
    /**
     * Fields are set once in the constructor and only read afterwards. systemService is used only
     * by createForAnalysis. treeWalkerFactory, vssPathResolverProvider, vssProviderIdSetting,
     * calculatorFunctionsFactory and networkConnectionManagerFactoryProvider are used only by
     * create.
     */
    private final StringResource strRes;
    private final AccountSettingsManager accountSettingsManager;
    private final StorageSystemService storageSystemService;
    private final SystemService systemService;
    private final VolumeShadowCopyService volumeShadowCopyService;
    private final SelectionModelEditorContentSetFactory selectionModelEditorContentSetFactory;
    private final VssRequiredCheck vssRequiredCheck;
    private final TreeWalkerFactory treeWalkerFactory;
    private final VssServiceRegistry vssServiceRegistry;
    private final FileSelectionRegistry fileSelectionRegistry;
    private final VssEnabledSetting vssEnabledSetting;
    private final VssPathResolverProvider vssPathResolverProvider;
    private final VssProviderIdSetting vssProviderIdSetting;
    private final CalculatorFunctionsFactory calculatorFunctionsFactory;
    private final NetworkConnectionManagerFactoryProvider networkConnectionManagerFactoryProvider;
    private final SelectionModelEditorCreator selectionModelEditorCreator;

    /**
     * Spring resolves each parameter by type; the constructor only assigns fields, in an order
     * unrelated to the parameter order, and performs no checks or other work.
     */
    @Autowired
    AnalysisConfigurationProviderFactory(TreeWalkerFactory treeWalkerFactory,
            StringResource strRes,
            AccountSettingsManager accountSettingsManager,
            StorageSystemService storageSystemService,
            VolumeShadowCopyService volumeShadowCopyService,
            SelectionModelEditorContentSetFactory selectionModelEditorContentSetFactory,
            VssServiceRegistry vssServiceRegistry,
            VssRequiredCheck vssRequiredCheck,
            VssPathResolverProvider vssPathResolverProvider,
            FileSelectionRegistry fileSelectionRegistry,
            VssEnabledSetting vssEnabledSetting,
            VssProviderIdSetting vssProviderIdSetting,
            CalculatorFunctionsFactory calculatorFunctionsFactory,
            NetworkConnectionManagerFactoryProvider networkConnectionManagerFactoryProvider,
            SelectionModelEditorCreator selectionModelEditorCreator,
            SystemService systemService) {
        this.systemService = systemService;
        this.treeWalkerFactory = treeWalkerFactory;
        this.vssServiceRegistry = vssServiceRegistry;
        this.vssRequiredCheck = vssRequiredCheck;
        this.vssPathResolverProvider = vssPathResolverProvider;
        this.strRes = strRes;
        this.accountSettingsManager = accountSettingsManager;
        this.storageSystemService = storageSystemService;
        this.volumeShadowCopyService = volumeShadowCopyService;
        this.selectionModelEditorContentSetFactory = selectionModelEditorContentSetFactory;
        this.fileSelectionRegistry = fileSelectionRegistry;
        this.vssEnabledSetting = vssEnabledSetting;
        this.vssProviderIdSetting = vssProviderIdSetting;
        this.calculatorFunctionsFactory = calculatorFunctionsFactory;
        this.networkConnectionManagerFactoryProvider = networkConnectionManagerFactoryProvider;
        this.selectionModelEditorCreator = selectionModelEditorCreator;
    }

    /**
     * Each call builds a new provider from fifteen arguments, one of them the loader lambda; two
     * returned providers share only the collaborators held by this factory.
     */
    public ScanScanAnalysisTaskConfigurationProviderImpl create() {

        // Arguments must follow the provider constructor's parameter order. The content set
        // factory is not passed directly. Instead, the provider gets a function that loads a set
        // for the account's setting store, always with the same fixed UUID. Loading
        // happens each time that function is called, not when the provider is built.
        return new ScanScanAnalysisTaskConfigurationProviderImpl(
                treeWalkerFactory,
                strRes,
                accountSettingsManager,
                storageSystemService,
                volumeShadowCopyService,
                () -> selectionModelEditorContentSetFactory.loadSet(accountSettingsManager.getSettingStore(), new UUID(0, 0)),
                vssServiceRegistry,
                vssRequiredCheck,
                vssPathResolverProvider,
                fileSelectionRegistry,
                vssEnabledSetting,
                vssProviderIdSetting,
                calculatorFunctionsFactory,
                networkConnectionManagerFactoryProvider,
                selectionModelEditorCreator);
    }

    /**
     * A new provider for the system analysis task (the older job behind POST /analysis).
     */
    public AnalysisTaskConfigurationProvider createForAnalysis() {
        // Uses the same loader expression as create, so both kinds of provider load the same set.
        // Because the setting store is fetched inside the lambda, the store returned at load time
        // is used, not the one current when this provider was built.
        return new AnalysisTaskConfigurationProvider(
                strRes,
                systemService,
                accountSettingsManager,
                storageSystemService,
                volumeShadowCopyService,
                () -> selectionModelEditorContentSetFactory.loadSet(accountSettingsManager.getSettingStore(), new UUID(0, 0)),
                vssServiceRegistry,
                vssRequiredCheck,
                fileSelectionRegistry,
                vssEnabledSetting,
                selectionModelEditorCreator);
    }
}
