/*
 * Declares the archiving and stubbing beans in two sets, each guarded by
 * ArchivingUnsupportedCondition or ArchivingSupportedCondition: the unsupported feature with a
 * stub control that always throws, or the Windows feature built on the account settings manager
 * with a stub control that forwards to a Win32 disk stubber. The three rehydration beans carry no
 * condition and all stand for an absent service: its clients are created fresh per request, report
 * no endpoint and not running, and fail status reads; installers return an empty map.
 */
package com.talrotro.archiving;

import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.common.StringResource;
import com.jalvelio.disk.win32.Win32DiskApi;
import com.jalvelio.disk.win32.Win32ItemStubControl;
import com.jalvelio.dto.stubs.MostRecentBackupServer;
import com.jalvelio.dto.stubs.StubPatchTransferModel;
import com.jalvelio.dto.stubs.StubTransferModel;
import com.jalvelio.service.stubs.ItemStubControl;
import com.jalvelio.settings.SettingStore;
import com.talrotro.archiving.backup.RehydrationServiceBackupInstallerFactory;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

/**
 * The archiving beans. Where archiving is unsupported, the feature says so and nothing can be
 * stubbed; on Windows the feature keeps its model in the account's settings and files are stubbed
 * with NTFS reparse points. The rehydration service is a program of its own that this agent does
 * not hold: no rehydration service is ever found and backups install none.
 */
@Configuration
public class ArchivingFeatureConfig {

    @Bean
    @Conditional(ArchivingUnsupportedCondition.class)
    public ArchivingFeature unsupportedArchivingFeature() {
        return new UnsupportedArchivingFeature();
    }

    @Bean
    @Conditional(ArchivingSupportedCondition.class)
    public ArchivingFeature windowsArchivingFeature(AccountSettingsManager accountSettingsManager) {
        // Requires an AccountSettingsManager bean in the context.
        return new WindowsArchivingFeature(accountSettingsManager);
    }

    @Bean
    @Conditional(ArchivingSupportedCondition.class)
    public ItemStubControl win32ItemStubControl(StringResource strRes) {
        // One Win32ItemStubControl, with its own Win32DiskApi on the same string resource, is
        // created with the bean; the method reference makes each ItemStubControl call forward to
        // its stub method.
        return new Win32ItemStubControl(strRes, new Win32DiskApi(strRes))::stub;
    }

    @Bean
    @Conditional(ArchivingUnsupportedCondition.class)
    public ItemStubControl unsupportedItemStubControl() {
        // Every stub call throws, so on unsupported platforms the failure shows at call time, not
        // at startup.
        return (physicalPath, hydrationId, lastModified, thumbprint) -> {
            throw new UnsupportedOperationException("Archiving is not supported on this platform");
        };
    }

    @Bean
    public RehydrationServiceClientFactory absentRehydrationServiceClientFactory() {
        // The setting store is ignored; each call returns a new absent client.
        return settingStore -> new AbsentRehydrationServiceClient();
    }

    @Bean
    public RehydrationServiceContextService absentRehydrationServiceContextService() {
        // All four inputs, including the cancellation token and the service mock, are ignored; the
        // constructor reference yields a fresh absent client each time it is used.
        return (startTime, settingStore, cancellationToken, serviceMock) -> AbsentRehydrationServiceClient::new;
    }

    @Bean
    public RehydrationServiceBackupInstallerFactory absentRehydrationServiceBackupInstallerFactory() {
        // Two nested lambdas: the factory ignores its inputs, and the installer it returns gives
        // an empty map for any credentials, servers, date or status text.
        return (settingStore, fullSystemBackup, cancellationToken) ->
                (credentials, accountServerHost, storageServer, backupDate, statusText) -> Collections.emptyMap();
    }

    /**
     * A rehydration service that is not installed.
     */
    static final class AbsentRehydrationServiceClient implements RehydrationServiceClient {

        @Override
        public boolean isEndPointKnown() {
            // No endpoint is known because no service exists.
            return false;
        }

        @Override
        public boolean isRunning() {
            return false;
        }

        @Override
        public InstallationStatus getInstallationStatus(RehydrationServiceAccount account) throws IOException {
            // Reading the status fails with a checked IOException rather than returning a value,
            // so a caller must handle it as an I/O failure.
            throw new IOException("The rehydration service is not installed");
        }

        @Override
        public void close() {
            // nothing was opened
        }
    }

    /**
     * Never enabled or licensed; its model can't be read or changed, and the archiving controller
     * that would do so is not registered.
     */
    static final class UnsupportedArchivingFeature implements ArchivingFeature {

        /**
         * A new exception per call, so each stack trace points at the member that was refused.
         */
        private static UnsupportedOperationException unsupported() {
            return new UnsupportedOperationException("Archiving is not supported on this platform");
        }

        @Override
        public boolean isSupported() {
            // Only isSupported, isEnabled and isLicensed answer, all with false; every other
            // member throws.
            return false;
        }

        @Override
        public boolean isEnabled(SettingStore settingStore) {
            // The setting store is not consulted.
            return false;
        }

        @Override
        public boolean isLicensed() {
            return false;
        }

        @Override
        public StubTransferModel getTransferModel() {
            // The model can't be read either; isSupported tells callers beforehand.
            throw unsupported();
        }

        @Override
        public void setModel(StubPatchTransferModel model) {
            throw unsupported();
        }

        @Override
        public void setEnabled(boolean enabled) {
            throw unsupported();
        }

        @Override
        public void setLagDuration(Duration lagDuration) {
            throw unsupported();
        }

        @Override
        public void resetLagDuration() {
            // Resetting throws too, although this class stores nothing to reset.
            throw unsupported();
        }

        @Override
        public void setLastAccessUpdateRequired(boolean required) {
            throw unsupported();
        }

        @Override
        public void setLastAccessUpdateDuration(Optional<Duration> duration) {
            throw unsupported();
        }

        @Override
        public void setMostRecentBackupServerForStubbing(Optional<MostRecentBackupServer> server) {
            throw unsupported();
        }

        @Override
        public void setMostRecentBackupServerForRehydration(Optional<MostRecentBackupServer> server) {
            throw unsupported();
        }

        @Override
        public void setArchiveMissingCheckEnabled(boolean enabled) {
            throw unsupported();
        }

        @Override
        public void setFolderInclusionsEnabled(boolean enabled) {
            throw unsupported();
        }

        @Override
        public void setFolderInclusions(List<String> inclusions) {
            throw unsupported();
        }

        @Override
        public void setFolderExclusionsEnabled(boolean enabled) {
            throw unsupported();
        }

        @Override
        public void setFolderExclusions(List<String> exclusions) {
            throw unsupported();
        }

        @Override
        public void resetServiceMock() {
            // The service mock setters throw like the model setters.
            throw unsupported();
        }

        @Override
        public void setServiceMockBypassInstallation(boolean bypassInstallation) {
            throw unsupported();
        }

        @Override
        public void setServiceMockDoNotVerify(boolean doNotVerify) {
            throw unsupported();
        }

        @Override
        public void setServiceMockDoNotInstall(boolean doNotInstall) {
            throw unsupported();
        }

        @Override
        public void setServiceMockVolumeMonitored(String volumeId, boolean monitored) {
            throw unsupported();
        }

        @Override
        public void setServiceMockVolumeLastAccessUpdateDaysEnabled(String volumeId, int lastAccessUpdateDaysEnabled) {
            // The last mock setter also throws, whatever the volume id.
            throw unsupported();
        }
    }
}
