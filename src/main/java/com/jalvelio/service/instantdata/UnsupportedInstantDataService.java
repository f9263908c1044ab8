/*
 * Answers the InstantData service calls on platforms other than Windows, where Spring registers it
 * only when NotWindowsCondition matches. Every query returns a fixed negative answer, and a launch
 * request throws.
 */
package com.jalvelio.service.instantdata;

import com.jalvelio.dto.instantdata.InstantDataLaunchModel;
import com.jalvelio.dto.instantdata.InstantDataLaunchRequestModel;
import com.jalvelio.service.config.conditions.NotWindowsCondition;
import com.jalvelio.settings.SettingStore;

import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

/**
 * InstantData runs only on Windows; elsewhere it is neither supported nor licensed, and a launch
 * request fails.
 */
@Service
@Conditional(NotWindowsCondition.class)
public class UnsupportedInstantDataService implements InstantDataService {

    @Override
    public InstantDataLaunchModel getInstantData(InstantDataLaunchRequestModel request) throws InstantDataPrepareException {
        // Always throws, so a caller must handle InstantDataPrepareException here rather than
        // expect a launch model.
        throw new InstantDataPrepareException("InstantData is not supported on this platform");
    }

    @Override
    public boolean isLicensed() {
        return false;
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public boolean isEnabled(SettingStore settingStore) {
        return false;
    }

    @Override
    public boolean isEmpty(SettingStore settingStore) {
        // Reports an empty selection, the same answer the Windows service gives.
        return true;
    }
}
