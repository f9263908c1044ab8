package com.jalvelio.service.exchange;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.system.SystemLoaderService;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.common.vss.VssService;
import com.jalvelio.dto.exchange.ExchangeTransferModel;
import com.jalvelio.exchange.model.ExchangeModelEditor;
import com.jalvelio.exchange.vss.ExchangeErrorStateCalculator;
import com.jalvelio.exchange.vss.ExchangePathSupport;
import com.jalvelio.exchange.vss.ExchangeVssToolkit;
import com.jalvelio.registry.win32.WindowsRegistryService;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.service.config.ApplicationPath;
import com.jalvelio.service.config.conditions.WindowsCondition;
import com.jalvelio.service.fsr.FsrEnabledInBackupCheck;
import com.jalvelio.settings.BooleanSetting;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.model.VssFileDescriptorPathResolver;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrotro.exchange.check.ExchangeDatabaseCheckerService;

import java.io.IOException;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

/**
 * Exchange Config  Class.
 */
@Configuration
@Conditional(WindowsCondition.class)
public class ExchangeFeatureConfig {

    /**
     * Logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeFeatureConfig.class);

    /**
     * Database check enabled setting.
     */
    public static final BooleanSetting DATABASE_CHECK_ENABLED =
            new BooleanSetting("exchange.mailbox.database.check.enabled", true);

    /**
     * String resource.
     */
    @Autowired
    private StringResource strRes;

    /**
     * System service.
     */
    @Autowired
    private SystemService systemService;

    /**
     * System Loader service.
     */
    @Autowired
    private SystemLoaderService systemLoaderService;

    /**
     * Windows registry service.
     */
    @Autowired
    private WindowsRegistryService windowsRegistryService;

    /**
     * Database check enabled bean.
     *
     * @return the database check enabled setting.
     */
    @Bean
    public BooleanSetting databaseCheckEnabled() {
        // The bean and the public constant are the same instance, so code reading
        // DATABASE_CHECK_ENABLED directly sees the same setting. It defaults to true.
        return DATABASE_CHECK_ENABLED;
    }

    /**
     * Exchange Meta Lookup bean.
     *
     * @param objectMapper objectMapper
     * @param treePathFactory treePathFactory
     * @param fsrEnabledInBackupCheck fsrEnabledInBackupCheck
     *
     * @return Exchange Meta Lookup object
     */
    @Bean
    ExchangeMetaLookup exchangeMetaLookup(
            final ObjectMapper objectMapper,
            final TreePathFactory treePathFactory,
            final FsrEnabledInBackupCheck fsrEnabledInBackupCheck) {
        return new ExchangeMetaLookup(objectMapper, treePathFactory, fsrEnabledInBackupCheck);
    }

    /**
     * Exchange database checker service bean.
     *
     * @return exchangeDatabaseCheckerService object.
     */
    @Bean
    public ExchangeDatabaseCheckerService exchangeDatabaseCheckerService() {
        // Built from the autowired fields, not from method parameters.
        return new ExchangeDatabaseCheckerService(strRes, systemLoaderService, windowsRegistryService);
    }

    /**
     * Exchange service bean.
     *
     * @param treePathFactory treePathFactory
     * @param vssToolkit vssToolkit
     * @param featureService featureService
     * @param metaLookup metaLookup
     * @param modelIO modelIO
     * @param databaseCheckerService databaseCheckerService
     * @param fileDescriptorPathResolver fileDescriptorPathResolver
     *
     * @return Exchange Service Object
     */
    @Bean
    public VssService exchangeService(
            final TreePathFactory treePathFactory,
            final ExchangeVssToolkit vssToolkit,
            final ExchangeFeatureService featureService,
            final ExchangeMetaLookup metaLookup,
            final ExchangeModelIO modelIO,
            final ExchangeDatabaseCheckerService databaseCheckerService,
            final VssFileDescriptorPathResolver fileDescriptorPathResolver) {
        // Under Spring's default proxying of @Configuration classes, calling
        // databaseCheckEnabled() here returns the bean instance, which is the static constant
        // either way.
        return new ExchangeService(
                strRes,
                systemService,
                treePathFactory,
                featureService,
                vssToolkit,
                metaLookup,
                modelIO,
                databaseCheckEnabled(),
                databaseCheckerService,
                fileDescriptorPathResolver);
    }

    /**
     * Exchange path support Bean.
     *
     * @param treePathFactory treePathFactory
     *
     * @return exchangePathSupport object
     */
    @Bean
    public ExchangePathSupport exchangePathSupport(final TreePathFactory treePathFactory) {
        return new ExchangePathSupport(treePathFactory);
    }

    /**
     * Exchange Model IO bean.
     *
     * @return exchange Model IO object
     */
    @Bean
    public ExchangeModelIO exchangeModelIO() {
        return new ExchangeModelIO();
    }

    /**
     * Exchange Error State calculator bean.
     *
     * @param pathSupport pathSupport
     *
     * @return Exchange Error State calculator object
     */
    @Bean
    public ExchangeErrorStateCalculator exchangeErrorStateCalculator(final ExchangePathSupport pathSupport) {
        return new ExchangeErrorStateCalculator(pathSupport);
    }

    /**
     * Exchange Model Editor bean.
     *
     * @param fileService fileService
     * @param applicationDataPath applicationDataPath
     * @param objectMapper objectMapper
     * @param treePathFactory treePathFactory
     *
     * @return Exchange Model Editor object
     */
    @Bean
    public ExchangeModelEditor exchangeModelEditor(
            final FileService fileService,
            final ApplicationPath applicationDataPath,
            final ObjectMapper objectMapper,
            final TreePathFactory treePathFactory) {
        // The same root path is used both to load the selection and to build the editor, so the
        // selection paths line up with the editor's tree.
        TreePath rootPath = treePathFactory.create();
        // This file name must match the modelPath given to ExchangeFeatureService, which writes
        // the file this method reads back.
        Path modelPath = applicationDataPath.get().resolve("ExchangeModel.json");
        // If there is no saved model, the editor starts empty.
        if (fileService.exists(modelPath)) {
            try {
                // A read failure or a Jackson parse failure is an IOException. It is logged below,
                // and the method falls back to an empty editor instead of failing startup.
                byte[] valueAsBytes = fileService.readAllBytes(modelPath);

                ExchangeTransferModel transferModel =
                        objectMapper.readValue(valueAsBytes, ExchangeTransferModel.class);

                BasicLayeredSelectionModelEditor selectionEditor = new BasicLayeredSelectionModelEditor();
                // The saved selection is loaded with Authority.User.
                SelectionIO.load(transferModel.getSelectionModel(),
                        rootPath,
                        selectionEditor,
                        Authority.User);

                // exchangeModelIO() goes through the configuration proxy here, so it yields the
                // same ExchangeModelIO bean that other beans receive.
                return new ExchangeModelEditor(
                        systemService, rootPath, exchangeModelIO().load(transferModel.getServers()), selectionEditor);
            } catch (IOException e) {
                LOGGER.error("Error loading Exchange model", e);
            }
        }
        return new ExchangeModelEditor(systemService, rootPath);
    }

    /**
     * Exchange VSS toolkit bean.
     *
     * @param vss vss
     * @param pathSupport pathSupport
     * @param windowsRegistryService windowsRegistryService
     *
     * @return Exchange VSS toolkit object
     */
    @Bean
    public ExchangeVssToolkit exchangeVssToolkit(
            final VolumeShadowCopyService vss,
            final ExchangePathSupport pathSupport,
            final WindowsRegistryService windowsRegistryService) {
        return new ExchangeVssToolkit(strRes, vss, pathSupport, windowsRegistryService);
    }

    /**
     * Exchange feature service bean.
     *
     * @param fileService fileService
     * @param objectMapper objectMapper
     * @param applicationDataPath applicationDataPath
     * @param pathSupport pathSupport
     * @param vssToolkit vssToolkit
     * @param modelEditor modelEditor
     * @param modelIO modelIO
     * @param metaLookup metaLookup
     * @param errorStateCalculator errorStateCalculator
     *
     * @return Exchange feature service object
     */
    @Bean
    public ExchangeFeatureService exchangeFeatureService(
            final FileService fileService,
            final ObjectMapper objectMapper,
            final ApplicationPath applicationDataPath,
            final ExchangePathSupport pathSupport,
            final ExchangeVssToolkit vssToolkit,
            final ExchangeModelEditor modelEditor,
            final ExchangeModelIO modelIO,
            final ExchangeMetaLookup metaLookup,
            final ExchangeErrorStateCalculator errorStateCalculator) {
        // This must match the path read in exchangeModelEditor so that saved edits are reloaded on
        // the next start.
        Path modelPath = applicationDataPath.get().resolve("ExchangeModel.json");
        return new ExchangeFeatureService(
                modelEditor, pathSupport, vssToolkit, modelPath, fileService, objectMapper,
                modelIO, metaLookup, errorStateCalculator);
    }

    /**
     * Exchange restore service bean.
     *
     * @param metaLookup metaLookup
     * @param pathSupport pathSupport
     * @param vssToolkit vssToolkit
     * @param modelIO modelIO
     * @param errorStateCalculator errorStateCalculator
     *
     * @return Exchange restore service object
     */
    @Bean
    public ExchangeRestoreService exchangeRestoreService(
            final ExchangeMetaLookup metaLookup,
            final ExchangePathSupport pathSupport,
            final ExchangeVssToolkit vssToolkit,
            final ExchangeModelIO modelIO,
            final ExchangeErrorStateCalculator errorStateCalculator) {
        // The string resource comes from the autowired field; everything else is injected.
        return new ExchangeRestoreService(strRes, metaLookup, pathSupport, vssToolkit, modelIO, errorStateCalculator);
    }
}
