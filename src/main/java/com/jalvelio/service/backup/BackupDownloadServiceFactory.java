/*
 * Builds BackupDownloadService instances from ten beans injected once and two values passed on
 * each call. Spring creates the factory and fills its fields through the constructor. Each
 * createService call then passes all twelve values, in the service constructor's order, to a new
 * service. The factory keeps no other state, so one call does not affect another.
 */
package com.jalvelio.service.backup;

import com.jalvelio.backup.BackupInfoFactory;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.layout.OsDetailSupplier;
import com.jalvelio.restore.FilesRestoreScanConfigurationScenarioFactory;
import com.jalvelio.scan.calculator.CalculatorFunctionsFactory;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.service.restore.RestoreContextFactory;
import com.jalvelio.shared.progress.SpeedMessage;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.stereotype.Component;

/**
 * Holds the shared beans a BackupDownloadService needs; the storage system and the restore context
 * factory depend on the task's setting store, so each task passes its own.
 */
@Component("serviceBackupDownloadServiceFactory")
public class BackupDownloadServiceFactory {

    /**
     * The ten fields are set once in the constructor and handed unchanged to every service built;
     * none is reassigned.
     */
    private final StringResource strRes;
    private final SecurityServiceProvider securityServiceProvider;
    private final FileService fileService;
    private final ObjectMapper objectMapper;
    private final BackupInfoFactory backupInfoFactory;
    private final FilesRestoreScanConfigurationScenarioFactory filesRestoreScanConfigurationFactory;
    private final SpeedMessage.Factory speedMessageFactory;
    private final CalculatorFunctionsFactory calculatorFunctionsFactory;
    private final OsDetailSupplier osDetailSupplier;
    /**
     * This shared service over storage systems is separate from the per-call StorageSystem that
     * createService receives; the service gets both.
     */
    private final StorageSystemService storageSystemService;

    /**
     * Spring injects these beans. The order of these parameters need not match createService,
     * which follows the order of the service's constructor.
     */
    public BackupDownloadServiceFactory(StringResource strRes, SecurityServiceProvider securityServiceProvider,
                                        FileService fileService, ObjectMapper objectMapper,
                                        BackupInfoFactory backupInfoFactory,
                                        FilesRestoreScanConfigurationScenarioFactory filesRestoreScanConfigurationFactory,
                                        SpeedMessage.Factory speedMessageFactory,
                                        CalculatorFunctionsFactory calculatorFunctionsFactory,
                                        OsDetailSupplier osDetailSupplier, StorageSystemService storageSystemService) {
        this.strRes = strRes;
        this.securityServiceProvider = securityServiceProvider;
        this.fileService = fileService;
        this.objectMapper = objectMapper;
        this.backupInfoFactory = backupInfoFactory;
        this.filesRestoreScanConfigurationFactory = filesRestoreScanConfigurationFactory;
        this.speedMessageFactory = speedMessageFactory;
        this.calculatorFunctionsFactory = calculatorFunctionsFactory;
        this.osDetailSupplier = osDetailSupplier;
        this.storageSystemService = storageSystemService;
    }

    /**
     * Returns a new service on each call. The arguments are positional: storageSystem and
     * restoreContextFactory go fifth and sixth, between objectMapper and backupInfoFactory. A
     * change to the service constructor's parameters must be mirrored here.
     */
    public BackupDownloadService createService(StorageSystem storageSystem, RestoreContextFactory restoreContextFactory) {
        return new BackupDownloadService(strRes, securityServiceProvider, fileService, objectMapper, storageSystem,
                restoreContextFactory, backupInfoFactory, filesRestoreScanConfigurationFactory, speedMessageFactory,
                calculatorFunctionsFactory, osDetailSupplier, storageSystemService);
    }
}
