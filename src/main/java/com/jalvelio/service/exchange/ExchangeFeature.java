package com.jalvelio.service.exchange;

import com.jalvelio.common.feature.MutableFeatureService;
import com.jalvelio.common.feature.SelectableFeatureService;
import com.jalvelio.dto.exchange.ExchangeTransferModel;

/**
 * Backup of Exchange databases through the Exchange VSS writer, as the web API sees it.
 */
public interface ExchangeFeature extends SelectableFeatureService, MutableFeatureService {

    boolean isSupported();

    boolean isEnabled();

    boolean isRunning();

    ExchangeTransferModel getTransferModel();
}
