/*
 * Creates CalculatorFunctionsImpl instances that share one string resource, and pairs it with the
 * storage system and issue handler of each calculation.
 */
package com.jalvelio.scan.calculator;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.disk.StorageSystem;
import com.google.common.base.Preconditions;

public class CalculatorFunctionsFactoryImpl implements CalculatorFunctionsFactory {
    private final StringResource strRes;

    public CalculatorFunctionsFactoryImpl(StringResource strRes) {
        // Throws NullPointerException at construction when strRes is null.
        this.strRes = Preconditions.checkNotNull(strRes, "strRes");
    }

    @Override
    public CalculatorFunctions create(StorageSystem storageSystem, IssueHandler issueHandler) {
        // Builds a new instance on every call.
        return new CalculatorFunctionsImpl(strRes, storageSystem, issueHandler);
    }
}
