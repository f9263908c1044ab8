/*
 * Spring configuration, active only when WindowsCondition matches, that wires the SQL feature's
 * beans: path support, error-state calculation, model functions, backup metadata lookup, the model
 * editor, the feature service and the restore side. Beans depend on each other through method
 * parameters, so the container works out creation order. The string resource and system service
 * are field-injected and shared by several beans.
 */
package com.jalvelio.service.sql;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.common.vss.VssService;
import com.jalvelio.service.config.ApplicationPath;
import com.jalvelio.service.config.conditions.WindowsCondition;
import com.jalvelio.service.fsr.FsrEnabledInBackupCheck;
import com.jalvelio.sql.SqlErrorStateCalculator;
import com.jalvelio.sql.SqlFilesSelectionCheckFactory;
import com.jalvelio.sql.SqlModelFunctions;
import com.jalvelio.sql.SqlPathSupport;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
@Conditional(WindowsCondition.class)
public class SqlFeatureConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(SqlFeatureConfig.class);

    @Autowired
    private StringResource strRes;
    @Autowired
    private SystemService systemService;

    @Bean
    public SqlModelEditor sqlModelEditor(SqlModelHelper sqlModelHelper) {
        try {
            return sqlModelHelper.loadEditorAndRenameHost();
        } catch (IOException e) {
            LOGGER.error("Could not load sql selection", e);
            return sqlModelHelper.createEmptyEditor();
        }
    }

    @Bean
    public SqlFeatureService sqlFeatureService(VolumeShadowCopyService volumeShadowCopyService, SqlPathSupport sqlPathSupport, SqlModelHelper sqlModelHelper, SqlModelEditor sqlModelEditor, SqlMetaLookup metaLookup, SqlErrorStateCalculator errorStateCalculator) {
        return new SqlFeatureService(volumeShadowCopyService, strRes, sqlPathSupport, sqlModelHelper, sqlModelEditor, metaLookup, errorStateCalculator);
    }

    @Bean
    public SqlMetaLookup sqlBackupModelLookup(ObjectMapper objectMapper,
                                              TreePathFactory treePathFactory,
                                              FsrEnabledInBackupCheck fsrEnabledInBackupCheck) {
        return new SqlMetaLookup(objectMapper, treePathFactory, fsrEnabledInBackupCheck);

    }

    @Bean
    public SqlPathSupport sqlPathSupport(TreePathFactory treePathFactory) {
        return new SqlPathSupport(treePathFactory);
    }

    @Bean
    public SqlErrorStateCalculator sqlErrorStateCalculator(SqlPathSupport pathSupport) {
        return new SqlErrorStateCalculator(pathSupport, systemService);
    }

    @Bean
    public SqlModelFunctionsImpl sqlModelFunctions(SqlPathSupport sqlPathSupport, FileService fileService,
                                                   ObjectMapper objectMapper, ApplicationPath applicationPath) {
        Optional<Path> sqlModelPath = Optional.of(
                SqlModelFunctionsImpl.getSqlModelPathFromApplicationDataPath(applicationPath.get()));
        return new SqlModelFunctionsImpl(sqlModelPath, sqlPathSupport, systemService::getShortHostName, fileService, objectMapper);
    }

    @Bean
    public SqlFilesSelectionCheckFactory sqlFilesIncludedBySqlSelectionModelCheck(TreePathFactory treePathFactory, SqlModelFunctions sqlModelFunctions) {
        return new SqlFilesSelectionCheckFactory(strRes, treePathFactory, systemService, sqlModelFunctions);
    }

    @Bean
    public VssService sqlService(TreePathFactory treePathFactory, SqlFeatureService sqlFeatureService, SqlFilesSelectionCheckFactory sqlFilesSelectionCheckFactory) {
        return new SqlService(sqlFeatureService, sqlFilesSelectionCheckFactory, treePathFactory, strRes);
    }

    @Bean
    public SqlRestoreScenarioConfigurationFactory sqlRestoreScenarioConfigurationFactory(
            SqlPathSupport sqlPathSupport, SqlModelHelper modelHelper, SqlErrorStateCalculator errorStateCalculator){
        return (issueHandler, backupInfo, backupModel, selectionModel) ->
                new SqlRestoreScenarioConfiguration(sqlPathSupport, modelHelper, backupModel, selectionModel,
                        strRes, backupInfo, errorStateCalculator);
    }

    @Bean
    public SqlRestoreService sqlRestoreService(SqlMetaLookup backupModelLookup, SqlRestoreScenarioConfigurationFactory scenarioConfigurationFactory) {
        return new SqlRestoreService(strRes, backupModelLookup, scenarioConfigurationFactory);
    }
}
