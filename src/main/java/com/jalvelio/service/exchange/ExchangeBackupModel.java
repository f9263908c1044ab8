package com.jalvelio.service.exchange;

import com.jalvelio.dto.exchange.ExchangeTransferModel;

/**
 * The Exchange model kept in a backup, and whether that backup included the databases by default
 * (a full system backup).
 */
public class ExchangeBackupModel {
    private final ExchangeTransferModel transferModel;
    private final boolean defaultIncluded;

    public ExchangeBackupModel(ExchangeTransferModel transferModel, boolean defaultIncluded) {
        this.transferModel = transferModel;
        this.defaultIncluded = defaultIncluded;
    }

    public ExchangeTransferModel getTransferModel() {
        return transferModel;
    }

    public boolean isDefaultIncluded() {
        return defaultIncluded;
    }
}
