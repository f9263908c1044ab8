package com.jalvelio.scan.calculator;

import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.disk.StorageSystem;

/**
 * Creates the calculator functions of one calculation.
 */
@FunctionalInterface
public interface CalculatorFunctionsFactory {
    CalculatorFunctions create(StorageSystem storageSystem, IssueHandler issueHandler);
}
