package com.jalvelio.backup.estimation;

import com.jalvelio.backup.PayloadMissingEntryClassifier;

/**
 * Creates the missing entry classifier of one estimation.
 */
@FunctionalInterface
public interface PayloadChannelMissingEntryClassifierFactory {
    PayloadMissingEntryClassifier create();
}
