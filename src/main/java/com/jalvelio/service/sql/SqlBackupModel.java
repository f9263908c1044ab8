package com.jalvelio.service.sql;

import com.jalvelio.dto.sql.SqlTransferModel;

/**
 * The SQL Server model kept in a backup, and whether that backup included the databases by default
 * (a full system backup).
 */
public class SqlBackupModel {
    private final SqlTransferModel transferModel;
    private final boolean defaultIncluded;

    public SqlBackupModel(SqlTransferModel transferModel, boolean defaultIncluded) {
        this.transferModel = transferModel;
        this.defaultIncluded = defaultIncluded;
    }

    public SqlTransferModel getTransferModel() {
        return transferModel;
    }

    public boolean isDefaultIncluded() {
        return defaultIncluded;
    }
}
