package com.talrotro.archiving;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.settings.SettingStore;

import java.time.Instant;

/**
 * Creates the rehydration service factory of one run, started at the given time.
 */
public interface RehydrationServiceContextService {

    RehydrationServiceFactory create(Instant startTime, SettingStore settingStore, CancellationToken cancellationToken,
                                     RehydrationServiceMock serviceMock);
}
