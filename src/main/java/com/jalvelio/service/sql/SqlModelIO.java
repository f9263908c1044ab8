package com.jalvelio.service.sql;

import com.jalvelio.dto.sql.SqlTransferModel;
import com.jalvelio.sql.SqlModel;

/**
 * Converts between the SQL Server model and its transfer model.
 */
public interface SqlModelIO {

    /**
     * @param defaultIncluded whether the default inclusion of a full system backup is kept
     */
    SqlTransferModel save(SqlModel sqlModel, boolean defaultIncluded);

    SqlModel load(SqlTransferModel transferModel);

    SqlModel load(SqlBackupModel backupModel);
}
