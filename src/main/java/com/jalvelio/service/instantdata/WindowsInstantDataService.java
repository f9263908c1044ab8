package com.jalvelio.service.instantdata;

import com.jalvelio.common.AccountLicencesFactory;
import com.jalvelio.dto.instantdata.InstantDataLaunchModel;
import com.jalvelio.dto.instantdata.InstantDataLaunchRequestModel;
import com.jalvelio.service.config.conditions.WindowsCondition;
import com.jalvelio.service.instantdata.services.InstantDataDownloadService;
import com.jalvelio.settings.SettingStore;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

/**
 * InstantData on Windows: a licensed account gets the InstantData agent, downloaded from the storage
 * platform and checked for its publisher's signature; the agent's path is what the caller launches.
 */
@Service
@Conditional(WindowsCondition.class)
public class WindowsInstantDataService implements InstantDataService {
    private static final Logger LOGGER = LoggerFactory.getLogger(WindowsInstantDataService.class);

    private final InstantDataDownloadService downloadService;
    private final LicensedCheck licensedCheck;

    @Autowired
    public WindowsInstantDataService(InstantDataDownloadService downloadService,
                                     AccountLicencesFactory accountLicencesFactory) {
        this.downloadService = downloadService;
        // Licensed when the account's licences hold the feature's id, as Capita's licence is read.
        this.licensedCheck = () -> accountLicencesFactory.getAccountLicences().contains(getId());
    }

    @Override
    public InstantDataLaunchModel getInstantData(InstantDataLaunchRequestModel request)
            throws InstantDataPrepareException {
        if (!isLicensed()) {
            throw new InstantDataPrepareException("InstantData is not licensed for this account");
        }
        LOGGER.info("Preparing InstantData of the backup of {} for {}", request.getBackupDate(), request.getPaths());
        Path agent;
        try {
            agent = downloadService.download();
        } catch (Exception e) {
            // IOException, StoragePlatformException, or an agent that failed the trust check
            throw new InstantDataPrepareException("Could not download the InstantData agent", e);
        }
        return new InstantDataLaunchModel(agent.toString());
    }

    @Override
    public boolean isLicensed() {
        return licensedCheck.check();
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean isEnabled(SettingStore settingStore) {
        return isLicensed();
    }

    /**
     * InstantData restores; it adds nothing to a backup's selection.
     */
    @Override
    public boolean isEmpty(SettingStore settingStore) {
        return true;
    }
}
