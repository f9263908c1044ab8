/*
 * Immutable holder for the inputs of one size run: storage system, scan configuration,
 * cancellation token and calculator functions factory, each fixed at construction. The task reads
 * the storage system, scan configuration and factory from it to build its calculator.
 */
package com.jalvelio.agentservice.size;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.scan.calculator.CalculatorFunctionsFactory;
import com.jalvelio.size.SizeScanConfiguration;

public class SizeConfiguration {
    private final StorageSystem storageSystem;
    private final SizeScanConfiguration sizeScanConfiguration;
    private final CancellationToken cancellationToken;
    private final CalculatorFunctionsFactory calculatorFunctionsFactory;

    /**
     * Package-private, like getSizeScanConfiguration, so only code in this package can create an
     * instance or read its scan configuration; no argument is checked for null.
     */
    SizeConfiguration(StorageSystem storageSystem, SizeScanConfiguration sizeScanConfiguration,
                      CancellationToken cancellationToken, CalculatorFunctionsFactory calculatorFunctionsFactory) {
        this.storageSystem = storageSystem;
        this.sizeScanConfiguration = sizeScanConfiguration;
        this.cancellationToken = cancellationToken;
        this.calculatorFunctionsFactory = calculatorFunctionsFactory;
    }

    public StorageSystem getStorageSystem() {
        return storageSystem;
    }

    SizeScanConfiguration getSizeScanConfiguration() {
        return sizeScanConfiguration;
    }

    public CancellationToken getCancellationToken() {
        return cancellationToken;
    }

    public CalculatorFunctionsFactory getCalculatorFunctionsFactory() {
        return calculatorFunctionsFactory;
    }
}
