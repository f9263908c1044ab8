/*
 * Reads backup connection settings from a SettingStore on every call and turns them into
 * BackupConnectionParameters. getSafeConnectionParameters takes those raw values and derives
 * network utilisation, either from profiled transfer-limit settings or from the throttle schedule
 * service. It hands both to SafeBackupConnectionParametersCalculator and logs any change to the
 * device count or timeout. The only state is the injected settings and services, so results track
 * the store passed in.
 */
package com.jalvelio.agentservice.backup2;

import com.jalvelio.backup.online.NetworkUtilisationProvider;
import com.jalvelio.cloud.backuppayload.OioConnectionParameters;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.format.Message;
import com.jalvelio.service.backup.BackupConnectionParameters;
import com.jalvelio.service.backup.BackupNetworkUtilisation;
import com.jalvelio.service.backup.SafeBackupConnectionParametersCalculator;
import com.jalvelio.service.throttle.ThrottleScheduleService;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.ConnectionPoolSizeSetting;
import com.jalvelio.shared.settings.ConnectionRetryCountSetting;
import com.jalvelio.shared.settings.ConnectionRetryDelaySetting;
import com.jalvelio.shared.settings.ConnectionTimeoutSetting;
import com.jalvelio.shared.settings.ConnectionTransferLimitEnabledSetting;
import com.jalvelio.shared.settings.ConnectionTransferLimitSetting;
import com.jalvelio.shared.settings.MaximumConcurrentDevicesSetting;
import com.jalvelio.shared.settings.OioMaxFrameSizeSetting;
import com.jalvelio.shared.settings.OioPreferredFrameSizeSetting;
import com.jalvelio.shared.settings.OioSocketReadTimeoutSetting;
import com.jalvelio.shared.throttle.ThrottleSchedule;

import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class BackupConnectionParametersManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(BackupConnectionParametersManager.class);

    private final StringResource strRes;
    private final ThrottleScheduleService throttleScheduleService;
    private final ConnectionTimeoutSetting connectionTimeoutSetting;
    private final MaximumConcurrentDevicesSetting maximumConcurrentDevicesSetting;
    private final ConnectionRetryCountSetting connectionRetryCountSetting;
    private final ConnectionRetryDelaySetting connectionRetryDelaySetting;
    private final ConnectionPoolSizeSetting connectionPoolSizeSetting;
    private final OioSocketReadTimeoutSetting oioSocketReadTimeoutSetting;
    private final OioPreferredFrameSizeSetting oioPreferredFrameSizeSetting;
    private final OioMaxFrameSizeSetting oioMaxFrameSizeSetting;
    private final ConnectionTransferLimitEnabledSetting connectionTransferLimitEnabledSetting;
    private final ConnectionTransferLimitSetting connectionTransferLimitSetting;

    @Autowired
    BackupConnectionParametersManager(
            StringResource strRes,
            ThrottleScheduleService throttleScheduleService,
            ConnectionTimeoutSetting connectionTimeoutSetting,
            MaximumConcurrentDevicesSetting maximumConcurrentDevicesSetting,
            ConnectionRetryCountSetting connectionRetryCountSetting,
            ConnectionRetryDelaySetting connectionRetryDelaySetting,
            ConnectionPoolSizeSetting connectionPoolSizeSetting,
            OioSocketReadTimeoutSetting oioSocketReadTimeoutSetting,
            OioPreferredFrameSizeSetting oioPreferredFrameSizeSetting,
            OioMaxFrameSizeSetting oioMaxFrameSizeSetting,
            ConnectionTransferLimitEnabledSetting connectionTransferLimitEnabledSetting,
            ConnectionTransferLimitSetting connectionTransferLimitSetting) {
        this.strRes = strRes;
        this.throttleScheduleService = throttleScheduleService;
        this.connectionTimeoutSetting = connectionTimeoutSetting;
        this.maximumConcurrentDevicesSetting = maximumConcurrentDevicesSetting;
        this.connectionRetryCountSetting = connectionRetryCountSetting;
        this.connectionRetryDelaySetting = connectionRetryDelaySetting;
        this.connectionPoolSizeSetting = connectionPoolSizeSetting;
        this.oioSocketReadTimeoutSetting = oioSocketReadTimeoutSetting;
        this.oioPreferredFrameSizeSetting = oioPreferredFrameSizeSetting;
        this.oioMaxFrameSizeSetting = oioMaxFrameSizeSetting;
        this.connectionTransferLimitEnabledSetting = connectionTransferLimitEnabledSetting;
        this.connectionTransferLimitSetting = connectionTransferLimitSetting;
    }

    /**
     * Each value is read from the given store at call time, so callers must pass the store whose
     * settings should apply; nothing is cached between calls.
     */
    BackupConnectionParameters getConnectionParameters(SettingStore settingStore) {
        int connectionTimeoutInMillis = connectionTimeoutSetting.getValue(settingStore);
        int maximumConcurrentDevices = maximumConcurrentDevicesSetting.getValue(settingStore);
        // The retry delay is never shorter than the connection timeout. For example, a 30000 ms
        // timeout and a 5000 ms retry setting give a 30000 ms delay.
        int retryDelayInMillis = Math.max(
                connectionTimeoutInMillis,
                connectionRetryDelaySetting.getValue(settingStore));
        int maximumRetryCount = connectionRetryCountSetting.getValue(settingStore);
        int connectionPoolSize = connectionPoolSizeSetting.getValue(settingStore);

        OioConnectionParameters oioConnectionParameters = new OioConnectionParameters(
                oioSocketReadTimeoutSetting.getValue(settingStore),
                oioPreferredFrameSizeSetting.getValue(settingStore),
                oioMaxFrameSizeSetting.getValue(settingStore));
        // Only the profiled flag and a minimum speed derived from device count and timeout go in
        // here. Throttle schedules are applied separately in getSafeConnectionParameters through
        // getNetworkUtilisation.
        NetworkUtilisationProvider networkUtilisationProvider = NetworkUtilisationProvider.unrestricted(
                isSpeedLimitProfiled(settingStore),
                BackupConnectionParameters.minimumSafeSpeedLimit(maximumConcurrentDevices, connectionTimeoutInMillis));
        return new BackupConnectionParameters(
                connectionTimeoutInMillis,
                maximumConcurrentDevices,
                retryDelayInMillis,
                maximumRetryCount,
                connectionPoolSize,
                oioConnectionParameters,
                networkUtilisationProvider);
    }

    /**
     * True when either transfer-limit setting reports itself profiled. This decides whether the
     * explicit limit settings or the throttle schedule service drive network utilisation.
     */
    private boolean isSpeedLimitProfiled(SettingStore settings) {
        return connectionTransferLimitEnabledSetting.isProfiled(settings) ||
                connectionTransferLimitSetting.isProfiled(settings);
    }

    /**
     * The limit value is returned only when the enabled setting is true. Otherwise the result is
     * empty, even if a limit value is stored.
     */
    private OptionalLong getProfiledSpeedLimitInKiloBytes(SettingStore settings) {
        if (connectionTransferLimitEnabledSetting.getValue(settings)) {
            return OptionalLong.of(connectionTransferLimitSetting.getValue(settings));
        } else {
            return OptionalLong.empty();
        }
    }

    /**
     * A profiled limit wins over the throttle schedule service: the result carries true plus a
     * constant schedule, or true with no schedule when the limit is disabled. Without profiling it
     * carries false and whatever schedule the service returns when enabled.
     */
    private BackupNetworkUtilisation getNetworkUtilisation(SettingStore settingStore) {
        if (isSpeedLimitProfiled(settingStore)) {
            OptionalLong optionalLimitInKiloBytes = getProfiledSpeedLimitInKiloBytes(settingStore);
            if (optionalLimitInKiloBytes.isPresent()) {
                long limitInKiloBytes = optionalLimitInKiloBytes.getAsLong();
                return new BackupNetworkUtilisation(
                        true,
                        Optional.of(ThrottleSchedule.createFromConstantLimitInKiloBytes((int) limitInKiloBytes)));
            } else {
                return new BackupNetworkUtilisation(
                        true,
                        Optional.empty());
            }
        } else {
            return new BackupNetworkUtilisation(
                    false,
                    throttleScheduleService.getModelOnlyIfEnabled());
        }
    }

    /**
     * Settings are read twice, once for the raw parameters and once for network utilisation, so
     * both should come from the same store state.
     */
    BackupConnectionParameters getSafeConnectionParameters(SettingStore settingStore) {
        BackupConnectionParameters unsafeParameters = getConnectionParameters(settingStore);
        SafeBackupConnectionParametersCalculator calculator = new SafeBackupConnectionParametersCalculator();
        BackupConnectionParameters safeParameters = calculator.calculate(
                unsafeParameters,
                getNetworkUtilisation(settingStore));
        // A log line is written only when the calculator altered a value; unchanged parameters
        // produce no output.
        if (unsafeParameters.getMaximumConcurrentDevices() != safeParameters.getMaximumConcurrentDevices()) {
            LOGGER.info(Message.of(
                    "maximum.concurrent.devices.0.changed.1",
                    unsafeParameters.getMaximumConcurrentDevices(),
                    safeParameters.getMaximumConcurrentDevices()).format(strRes));
        }
        if (unsafeParameters.getConnectionTimeoutInMillis() != safeParameters.getConnectionTimeoutInMillis()) {
            // Timeouts are logged in whole seconds, truncated. So 30500 ms adjusted to 30000 ms
            // logs as 30 changed to 30.
            LOGGER.info(Message.of(
                    "connection.timeout.0.changed.to.1",
                    TimeUnit.MILLISECONDS.toSeconds(unsafeParameters.getConnectionTimeoutInMillis()),
                    TimeUnit.MILLISECONDS.toSeconds(safeParameters.getConnectionTimeoutInMillis())).format(strRes));
        }
        return safeParameters;
    }
}
