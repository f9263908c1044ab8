/*
 * Wires the generic VSS writer feature into Spring, only when WindowsCondition matches. The model
 * editor and the VSS service share one layered selection editor. The model IO, backup lookup and
 * error calculator are single beans reused by both the feature service and the restore path.
 */
package com.jalvelio.service.generic;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.vss.VssService;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.service.config.conditions.WindowsCondition;
import com.jalvelio.vss.VolumeShadowCopyService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
@Conditional(WindowsCondition.class)
public class GenericVssFeatureConfig {

    /**
     * Injected by field and passed to the toolkit, the VSS service and the restore service for
     * localized text.
     */
    @Autowired
    private StringResource strRes;

    @Bean(name = "vssWriterSelectionModelEditor")
    public BasicLayeredSelectionModelEditor vssWriterSelectionModelEditor() {
        return new BasicLayeredSelectionModelEditor();
    }

    @Bean
    public GenericVssToolkit genericVssToolkit(VolumeShadowCopyService volumeShadowCopyService) {
        return new GenericVssToolkit(strRes, volumeShadowCopyService);
    }

    @Bean
    public GenericVssModelIO genericVssModelIO() {
        return new GenericVssModelIO();
    }

    @Bean
    public GenericVssModelEditor genericVssModelEditor() {
        return new GenericVssModelEditor(vssWriterSelectionModelEditor());
    }

    @Bean
    public GenericVssErrorStateCalculator genericVssErrorStateCalculator() {
        return new GenericVssErrorStateCalculator();
    }

    @Bean
    public GenericVssFeatureService genericVssFeatureService(
            GenericVssToolkit vssToolkit,
            GenericVssModelEditor vssModelEditor,
            GenericVssModelIO modelIO,
            GenericVssBackupModelLookup backupModelLookup,
            GenericVssErrorStateCalculator errorStateCalculator) {
        return new GenericVssFeatureService(vssToolkit, vssModelEditor, modelIO, backupModelLookup, errorStateCalculator);
    }

    @Bean
    public VssService genericVssService(GenericVssToolkit genericVssToolkit) {
        return new GenericVssService(strRes, genericVssToolkit, vssWriterSelectionModelEditor());
    }

    @Bean
    public GenericVssBackupModelLookup backupModelLookup(GenericVssModelIO genericVssModelIO) {
        return new GenericVssBackupModelLookup(genericVssModelIO);
    }

    @Bean
    public GenericVssRestoreScenarioConfigurationFactory genericVssRestoreScenarioConfigurationFactory(
            GenericVssErrorStateCalculator errorStateCalculator,
            GenericVssModelIO modelIO) {
        // The issue handler argument is ignored. Each call builds a fresh scenario configuration
        // around the given transfer model and backup, sharing the calculator and IO beans.
        return (issueHandler, backupInfo, transferModel) -> new GenericVssRestoreScenarioConfiguration(errorStateCalculator, modelIO, transferModel, backupInfo);
    }

    @Bean
    public GenericVssRestoreService genericVssRestoreService(
            GenericVssBackupModelLookup backupModelLookup,
            GenericVssRestoreScenarioConfigurationFactory scenarioConfigurationFactory) {
        return new GenericVssRestoreService(strRes, backupModelLookup, scenarioConfigurationFactory);
    }

}
