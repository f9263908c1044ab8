package com.talrotro.archiving;

import com.jalvelio.dto.stubs.MostRecentBackupServer;
import com.jalvelio.dto.stubs.StubPatchTransferModel;
import com.jalvelio.dto.stubs.StubTransferModel;
import com.jalvelio.settings.SettingStore;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

/**
 * Archiving: files not accessed for a while are replaced by stubs, and the rehydration service
 * brings them back from the backup when they are opened. The setters change the stored archiving
 * model; the service mock setters tune the stand-in used instead of the rehydration service.
 */
public interface ArchivingFeature {

    boolean isSupported();

    boolean isEnabled(SettingStore settingStore);

    boolean isLicensed();

    StubTransferModel getTransferModel();

    /**
     * Applies only the values the patch holds.
     */
    void setModel(StubPatchTransferModel model);

    void setEnabled(boolean enabled);

    void setLagDuration(Duration lagDuration);

    void resetLagDuration();

    void setLastAccessUpdateRequired(boolean required);

    void setLastAccessUpdateDuration(Optional<Duration> duration);

    void setMostRecentBackupServerForStubbing(Optional<MostRecentBackupServer> server);

    void setMostRecentBackupServerForRehydration(Optional<MostRecentBackupServer> server);

    void setArchiveMissingCheckEnabled(boolean enabled);

    void setFolderInclusionsEnabled(boolean enabled);

    void setFolderInclusions(List<String> inclusions);

    void setFolderExclusionsEnabled(boolean enabled);

    void setFolderExclusions(List<String> exclusions);

    void resetServiceMock();

    void setServiceMockBypassInstallation(boolean bypassInstallation);

    void setServiceMockDoNotVerify(boolean doNotVerify);

    void setServiceMockDoNotInstall(boolean doNotInstall);

    void setServiceMockVolumeMonitored(String volumeId, boolean monitored);

    void setServiceMockVolumeLastAccessUpdateDaysEnabled(String volumeId, int lastAccessUpdateDaysEnabled);
}
