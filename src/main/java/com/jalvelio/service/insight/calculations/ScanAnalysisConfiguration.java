/*
 * Bundles the four inputs of one scan analysis into a holder whose fields never change; each
 * getter returns its field unchanged.
 */
package com.jalvelio.service.insight.calculations;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.scan.calculator.CalculatorFunctionsFactory;

/**
 * What one scan analysis runs with: the storage system, the scan configuration, its cancellation
 * token and the calculator functions.
 */
public class ScanAnalysisConfiguration {
    private final StorageSystem storageSystem;
    private final ScanAnalysisScanConfiguration scanConfiguration;
    private final CancellationToken cancellationToken;
    private final CalculatorFunctionsFactory calculatorFunctionsFactory;

    /**
     * The scan configuration is stored by reference, so the state it caches on first use is shared
     * with every other holder of it.
     */
    public ScanAnalysisConfiguration(StorageSystem storageSystem, ScanAnalysisScanConfiguration scanConfiguration,
                                     CancellationToken cancellationToken, CalculatorFunctionsFactory calculatorFunctionsFactory) {
        this.storageSystem = storageSystem;
        this.scanConfiguration = scanConfiguration;
        this.cancellationToken = cancellationToken;
        this.calculatorFunctionsFactory = calculatorFunctionsFactory;
    }

    public StorageSystem getStorageSystem() {
        return storageSystem;
    }

    public ScanAnalysisScanConfiguration getScanConfiguration() {
        return scanConfiguration;
    }

    public CancellationToken getCancellationToken() {
        return cancellationToken;
    }

    public CalculatorFunctionsFactory getCalculatorFunctionsFactory() {
        return calculatorFunctionsFactory;
    }
}
