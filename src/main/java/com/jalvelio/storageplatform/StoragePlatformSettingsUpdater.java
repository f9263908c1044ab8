/*
 * Keeps the account's server-side properties in step with four local values: next backup time,
 * hostname, hardware addresses and account server. When an account arrives with properties, those
 * values are compared with the online ones, and only the differing ones are patched with the
 * account's credentials. Schedule-change listening is then switched on. An account without
 * properties switches it off. While listening, each real schedule change patches only the next
 * backup time, using the overload without credentials.
 */
package com.jalvelio.storageplatform;

import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.AccountReceivedEvent;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.host.HostInfoService;
import com.jalvelio.service.account.AccountSettingsManager;
import com.jalvelio.service.schedule.ScheduleService;
import com.jalvelio.service.schedule.ScheduleSettingsChangedEvent;
import com.jalvelio.service.schedule.model.ScheduleModel;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StoragePlatformSettingsUpdater {
    /**
     * The keys both name the local values and are looked up in the online map, so they must match
     * the server's property names.
     */
    private static final String NEXT_BACKUP_TIME = "next.backup.time";
    private static final String HOSTNAME = "hostname";
    private static final String HARDWARE_ADDRESS = "hardware.address";
    private static final String ACCOUNT_SERVER = "account.server";

    private final EventBus eventBus;
    private final AccountSettingsManager accountSettingsManager;
    private final ScheduleService scheduleService;
    private final AccountPropertiesService accountPropertiesService;
    private final SystemService systemService;
    private final HostInfoService hostInfoService;

    /**
     * A separate subscriber object, so schedule events can be switched on and off without touching
     * this object's own registration.
     */
    private final SettingsListener settingsListener;

    @Autowired
    public StoragePlatformSettingsUpdater(final EventBus eventBus,
                                          final AccountSettingsManager accountSettingsManager,
                                          final ScheduleService scheduleService,
                                          final AccountPropertiesService accountPropertiesService,
                                          final SystemService systemService,
                                          final HostInfoService hostInfoService) {
        this.eventBus = eventBus;
        this.accountSettingsManager = accountSettingsManager;
        this.scheduleService = scheduleService;
        this.accountPropertiesService = accountPropertiesService;
        this.systemService = systemService;
        this.hostInfoService = hostInfoService;
        this.settingsListener = new SettingsListener();

        // Registered during construction, so account events are delivered as soon as the bean
        // exists.
        eventBus.register(this);
    }

    @Subscribe
    public void handleAccountReceived(final AccountReceivedEvent accountReceivedEvent) {
        final Optional<Map<String, Object>> properties = accountReceivedEvent.getAccount().getProperties();
        if (properties.isPresent()) {
            handleProperties(properties.get(), accountReceivedEvent.getAccountCredentials());
            // Registered after the patch; register is idempotent, so repeated account events do
            // not add the listener twice.
            settingsListener.register();
        }
        else {
            settingsListener.unregister();
        }
    }

    private void handleProperties(final Map<String, Object> onlineProperties, final AccountCredentials accountCredentials) {
        // The online value is wrapped with ofNullable, so a missing or null key equals a local
        // Optional.empty. If the local hostname is "pc1" and online "pc1", the entry is dropped;
        // if online is "old", it is kept. Equality uses the contents' equals, so the types must
        // match too.
        final Map<String, Optional<Object>> updatedProperties = getLocalProperties().entrySet().stream()
                .filter(property -> !Objects.equals(Optional.ofNullable(onlineProperties.get(property.getKey())), property.getValue()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        // Nothing is sent when every local value already matches.
        if (updatedProperties.isEmpty()) {
            return;
        }

        accountPropertiesService.patchProperties(updatedProperties, accountCredentials);
    }

    private Map<String, Optional<Object>> getLocalProperties() {
        final Map<String, Optional<Object>> localProperties = Maps.newHashMap();
        final Optional<Object> nextBackupTime = getNextBackupTime(scheduleService.getScheduleModel());
        final Optional<Object> accountServer = accountSettingsManager.getAccountInfo().getAccountServer().map(Function.identity());

        localProperties.put(NEXT_BACKUP_TIME, nextBackupTime);
        localProperties.put(HOSTNAME, Optional.ofNullable(systemService.getHostName()));
        // Always present: an empty address list becomes an empty string rather than an empty
        // Optional.
        localProperties.put(HARDWARE_ADDRESS, Optional.of(Joiner.on(",").join(hostInfoService.getHardwareAddresses())));
        localProperties.put(ACCOUNT_SERVER, accountServer);
        return localProperties;
    }

    /**
     * Next trigger after now, shown in the system zone with its offset in OffsetDateTime.toString
     * form; empty if the schedule has no next trigger.
     */
    private Optional<Object> getNextBackupTime(final ScheduleModel scheduleModel) {
        return scheduleModel.getNextTrigger(Instant.now())
                .map(time -> OffsetDateTime.ofInstant(time, ZoneId.systemDefault()))
                .map(OffsetDateTime::toString);
    }

    public interface AccountPropertiesService {
        void patchProperties(Map<String, Optional<Object>> patchedProperties);
        void patchProperties(Map<String, Optional<Object>> patchedProperties, AccountCredentials accountCredentials);
    }

    private class SettingsListener {
        /**
         * The flag ensures unregister is only called for an object that is registered, since
         * Guava's EventBus rejects unregistering an unknown subscriber with
         * IllegalArgumentException.
         */
        private boolean registered;

        @Subscribe
        public void handleScheduleSettingsChanged(final ScheduleSettingsChangedEvent event) {
            final ScheduleModel oldModel = event.getOldModel();
            final ScheduleModel newModel = event.getNewModel();

            // Equal models skip the patch. Otherwise only the next backup time is recomputed from
            // the new model and sent, as an empty Optional when there is no next trigger.
            if (oldModel.equals(newModel)) {
                return;
            }

            final Optional<Object> nextBackupTime = getNextBackupTime(newModel);
            accountPropertiesService.patchProperties(ImmutableMap.of(NEXT_BACKUP_TIME, nextBackupTime));
        }

        void register() {
            if (!registered) {
                eventBus.register(this);
                registered = true;
            }
        }

        void unregister() {
            if (registered) {
                eventBus.unregister(this);
                registered = false;
            }
        }
    }
}
