package com.talrotro.archiving;

import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.dto.stubs.MostRecentBackupServer;
import com.jalvelio.dto.stubs.StubPatchTransferModel;
import com.jalvelio.dto.stubs.StubTransferModel;
import com.jalvelio.settings.BooleanSetting;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.settings.StringSetting;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.net.HostAndPort;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.List;
import java.util.Optional;

/**
 * Archiving where it is supported: the model is kept in the account's settings, one setting a
 * property, and saved on every change. It is licensed for registered accounts only, as the other
 * licensed features are. The service mock options are kept for the run of this process only.
 */
class WindowsArchivingFeature implements ArchivingFeature {

    /**
     * Ninety days. This value is the lag duration's stored default, and resetLagDuration writes it
     * back; it is stored as the text "PT2160H".
     */
    private static final Duration DEFAULT_LAG_DURATION = Duration.ofDays(90);

    private static final BooleanSetting ENABLED = new BooleanSetting("archiving.enabled", false);
    private static final StringSetting LAG_DURATION =
            new StringSetting("archiving.lag.duration", DEFAULT_LAG_DURATION.toString());
    private static final BooleanSetting LAST_ACCESS_UPDATE_REQUIRED =
            new BooleanSetting("archiving.last.access.update.required", true);
    /**
     * An empty default means absent: optional() turns "" into Optional.empty, so a new store
     * yields no last access update duration.
     */
    private static final StringSetting LAST_ACCESS_UPDATE_DURATION =
            new StringSetting("archiving.last.access.update.duration", "");
    /**
     * Holds host:port text written by formatServer and read back by parseServer; "" means no
     * server.
     */
    private static final StringSetting SERVER_FOR_STUBBING =
            new StringSetting("archiving.most.recent.backup.server.for.stubbing", "");
    private static final StringSetting SERVER_FOR_REHYDRATION =
            new StringSetting("archiving.most.recent.backup.server.for.rehydration", "");
    private static final BooleanSetting ARCHIVE_MISSING_CHECK_ENABLED =
            new BooleanSetting("archiving.archive.missing.check.enabled", true);
    private static final BooleanSetting FOLDER_INCLUSIONS_ENABLED =
            new BooleanSetting("archiving.folder.inclusions.enabled", false);
    /**
     * Folder paths joined with line breaks by LINES; "" reads back as an empty list.
     */
    private static final StringSetting FOLDER_INCLUSIONS = new StringSetting("archiving.folder.inclusions", "");
    private static final BooleanSetting FOLDER_EXCLUSIONS_ENABLED =
            new BooleanSetting("archiving.folder.exclusions.enabled", false);
    private static final StringSetting FOLDER_EXCLUSIONS = new StringSetting("archiving.folder.exclusions", "");

    /** Folder paths hold no line breaks, so one a line. */
    private static final Joiner LINES = Joiner.on('\n');

    private final AccountSettingsManager accountSettingsManager;
    /**
     * Volatile so that every thread sees the instance that resetServiceMock puts in place; the
     * mock setters change whichever instance is current.
     */
    private volatile RehydrationServiceMock serviceMock = new RehydrationServiceMock();

    WindowsArchivingFeature(AccountSettingsManager accountSettingsManager) {
        this.accountSettingsManager = accountSettingsManager;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean isEnabled(SettingStore settingStore) {
        return ENABLED.getValue(settingStore);
    }

    @Override
    public boolean isLicensed() {
        // An account whose status is absent counts as unlicensed, just like one whose status is
        // false.
        return accountSettingsManager.getAccountInfo().getAccountStatus().orElse(false);
    }

    @Override
    public StubTransferModel getTransferModel() {
        SettingStore store = accountSettingsManager.getSettingStore();
        // Every field is read from the same store instance. A malformed stored duration makes
        // Duration.parse throw DateTimeParseException, and stored server text that is invalid or
        // has no port makes parseServer throw.
        return new StubTransferModel(ENABLED.getValue(store),
                Duration.parse(LAG_DURATION.getValue(store)),
                LAST_ACCESS_UPDATE_REQUIRED.getValue(store),
                optional(LAST_ACCESS_UPDATE_DURATION, store).map(Duration::parse),
                optional(SERVER_FOR_STUBBING, store).map(WindowsArchivingFeature::parseServer),
                optional(SERVER_FOR_REHYDRATION, store).map(WindowsArchivingFeature::parseServer),
                ARCHIVE_MISSING_CHECK_ENABLED.getValue(store),
                FOLDER_INCLUSIONS_ENABLED.getValue(store),
                folders(FOLDER_INCLUSIONS, store),
                FOLDER_EXCLUSIONS_ENABLED.getValue(store),
                folders(FOLDER_EXCLUSIONS, store));
    }

    @Override
    public void setModel(StubPatchTransferModel model) {
        SettingStore store = accountSettingsManager.getSettingStore();
        model.getEnabled().ifPresent(value -> ENABLED.setValue(store, value));
        model.getLagDuration().ifPresent(value -> LAG_DURATION.setValue(store, value.toString()));
        model.getLastAccessUpdateRequired().ifPresent(value -> LAST_ACCESS_UPDATE_REQUIRED.setValue(store, value));
        model.getLastAccessUpdateDuration().ifPresent(value -> LAST_ACCESS_UPDATE_DURATION.setValue(store, value.toString()));
        model.getArchiveMissingCheckEnabled().ifPresent(value -> ARCHIVE_MISSING_CHECK_ENABLED.setValue(store, value));
        model.getFolderInclusionsEnabled().ifPresent(value -> FOLDER_INCLUSIONS_ENABLED.setValue(store, value));
        // An empty list joins to "", which folders() reads back as an empty list.
        model.getFolderInclusions().ifPresent(value -> FOLDER_INCLUSIONS.setValue(store, LINES.join(value)));
        model.getFolderExclusionsEnabled().ifPresent(value -> FOLDER_EXCLUSIONS_ENABLED.setValue(store, value));
        model.getFolderExclusions().ifPresent(value -> FOLDER_EXCLUSIONS.setValue(store, LINES.join(value)));
        save();
    }

    @Override
    public void setEnabled(boolean enabled) {
        ENABLED.setValue(accountSettingsManager.getSettingStore(), enabled);
        save();
    }

    /**
     * The duration is stored in ISO-8601 form, for example 90 days becomes "PT2160H", which
     * getTransferModel parses back.
     */
    @Override
    public void setLagDuration(Duration lagDuration) {
        set(LAG_DURATION, lagDuration.toString());
    }

    @Override
    public void resetLagDuration() {
        set(LAG_DURATION, DEFAULT_LAG_DURATION.toString());
    }

    @Override
    public void setLastAccessUpdateRequired(boolean required) {
        LAST_ACCESS_UPDATE_REQUIRED.setValue(accountSettingsManager.getSettingStore(), required);
        save();
    }

    /**
     * An absent duration is stored as "", which getTransferModel reports as Optional.empty.
     */
    @Override
    public void setLastAccessUpdateDuration(Optional<Duration> duration) {
        set(LAST_ACCESS_UPDATE_DURATION, duration.map(Duration::toString).orElse(""));
    }

    /**
     * An IPv6 host is bracketed by HostAndPort, for example "::1" with port 443 is stored as
     * "[::1]:443", and parseServer strips the brackets again.
     */
    @Override
    public void setMostRecentBackupServerForStubbing(Optional<MostRecentBackupServer> server) {
        set(SERVER_FOR_STUBBING, server.map(WindowsArchivingFeature::formatServer).orElse(""));
    }

    @Override
    public void setMostRecentBackupServerForRehydration(Optional<MostRecentBackupServer> server) {
        set(SERVER_FOR_REHYDRATION, server.map(WindowsArchivingFeature::formatServer).orElse(""));
    }

    @Override
    public void setArchiveMissingCheckEnabled(boolean enabled) {
        ARCHIVE_MISSING_CHECK_ENABLED.setValue(accountSettingsManager.getSettingStore(), enabled);
        save();
    }

    @Override
    public void setFolderInclusionsEnabled(boolean enabled) {
        FOLDER_INCLUSIONS_ENABLED.setValue(accountSettingsManager.getSettingStore(), enabled);
        save();
    }

    @Override
    public void setFolderInclusions(List<String> inclusions) {
        set(FOLDER_INCLUSIONS, LINES.join(inclusions));
    }

    @Override
    public void setFolderExclusionsEnabled(boolean enabled) {
        FOLDER_EXCLUSIONS_ENABLED.setValue(accountSettingsManager.getSettingStore(), enabled);
        save();
    }

    @Override
    public void setFolderExclusions(List<String> exclusions) {
        set(FOLDER_EXCLUSIONS, LINES.join(exclusions));
    }

    /**
     * Replaces the mock with a new one that has every option off, which also drops all per-volume
     * entries.
     */
    @Override
    public void resetServiceMock() {
        serviceMock = new RehydrationServiceMock();
    }

    @Override
    public void setServiceMockBypassInstallation(boolean bypassInstallation) {
        serviceMock.setBypassInstallation(bypassInstallation);
    }

    @Override
    public void setServiceMockDoNotVerify(boolean doNotVerify) {
        serviceMock.setDoNotVerify(doNotVerify);
    }

    @Override
    public void setServiceMockDoNotInstall(boolean doNotInstall) {
        serviceMock.setDoNotInstall(doNotInstall);
    }

    /**
     * The per-volume maps are ConcurrentHashMaps, so a null volume id throws NullPointerException.
     */
    @Override
    public void setServiceMockVolumeMonitored(String volumeId, boolean monitored) {
        serviceMock.getVolumesMonitored().put(volumeId, monitored);
    }

    @Override
    public void setServiceMockVolumeLastAccessUpdateDaysEnabled(String volumeId, int lastAccessUpdateDaysEnabled) {
        serviceMock.getVolumesLastAccessUpdateDaysEnabled().put(volumeId, lastAccessUpdateDaysEnabled);
    }

    /**
     * Writes the value and then saves the whole store; every string setter goes through here.
     */
    private void set(StringSetting setting, String value) {
        setting.setValue(accountSettingsManager.getSettingStore(), value);
        save();
    }

    /**
     * Wraps the IOException in an UncheckedIOException, so a failed save reaches the callers of
     * the setters as an unchecked exception.
     */
    private void save() {
        try {
            accountSettingsManager.saveSettingsStore();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Both null and "" become Optional.empty, so an unset setting and one cleared to "" read the
     * same way.
     */
    private static Optional<String> optional(StringSetting setting, SettingStore store) {
        return Optional.ofNullable(Strings.emptyToNull(setting.getValue(store)));
    }

    /**
     * omitEmptyStrings drops empty lines, so "a\n\nb" gives [a, b] and "" gives an empty list.
     */
    private static List<String> folders(StringSetting setting, SettingStore store) {
        return Splitter.on('\n').omitEmptyStrings().splitToList(setting.getValue(store));
    }

    /**
     * HostAndPort.fromString throws IllegalArgumentException on invalid text, and getPort throws
     * IllegalStateException when the text has no port.
     */
    private static MostRecentBackupServer parseServer(String hostAndPort) {
        HostAndPort parsed = HostAndPort.fromString(hostAndPort);
        return new MostRecentBackupServer(parsed.getHost(), parsed.getPort());
    }

    /**
     * The output always includes the port, so parseServer can read it back.
     */
    private static String formatServer(MostRecentBackupServer server) {
        return HostAndPort.fromParts(server.getHostname(), server.getPort()).toString();
    }
}
