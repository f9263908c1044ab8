package com.jalvelio.service.sql;

import com.jalvelio.common.feature.MutableFeatureService;
import com.jalvelio.common.feature.SelectableFeatureService;
import com.jalvelio.dto.sql.SqlTransferModel;

/**
 * Backup of SQL Server databases through the SQL writer, as the web API sees it.
 */
public interface SqlFeature extends SelectableFeatureService, MutableFeatureService {

    boolean isSupported();

    boolean isEnabled();

    boolean isRunning();

    SqlTransferModel getTransferModel();
}
