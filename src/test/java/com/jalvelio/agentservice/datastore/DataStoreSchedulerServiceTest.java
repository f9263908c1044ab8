/*
 * Records each call the service makes to its schedule config in one list. start builds the service
 * on a settings store holding the given time and runs its initSchedule by reflection. change posts
 * a SettingsChangedEvent with a new store on the same EventBus. The expected lists trace the order
 * of those calls.
 */
package com.jalvelio.agentservice.datastore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvelio.account.AccountInfo;
import com.jalvelio.common.SettingsChangedEvent;
import com.jalvelio.common.StringResource;
import com.jalvelio.service.account.AccountSettingsManager;
import com.jalvelio.settings.MapSettingStore;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.DiscoveryScanScheduleTimeSetting;
import com.jalvelio.util.type.HourMinute;
import com.google.common.eventbus.EventBus;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The DataStore scan schedule as the discovery scan time setting changes. */
class DataStoreSchedulerServiceTest {
    private final List<String> schedule = new ArrayList<>();
    /**
     * Shared by start and change, so the events reach the service built in start.
     */
    private final EventBus eventBus = new EventBus();

    @Test
    void goingBackToAnEarlierTimeSchedulesItsProfileScanAgain() throws Exception {
        start("10:30");
        change("");
        change("10:30");

        // Starting at 10:30 gives the profile scan; the empty time stops it and starts the daily
        // scan; 10:30 again stops that and restarts the profile scan.
        assertEquals(List.of("profile 10:30", "stop", "daily", "stop", "profile 10:30"), schedule);
    }

    @Test
    void anInvalidTimeKeepsThePreviousScheduleRunning() throws Exception {
        start("10:30");
        change("half past ten");

        // The unreadable time stops the schedule and then restarts the 10:30 profile scan, rather
        // than leaving the schedule stopped.
        assertEquals(List.of("profile 10:30", "stop", "profile 10:30"), schedule);
    }

    private void start(String time) throws Exception {
        SettingStore store = store(time);
        DataStoreSchedulerService service = new DataStoreSchedulerService(new AccountSettingsManager() {
            @Override
            public AccountInfo getAccountInfo() {
                // Throws, so the test fails if the scheduling ever asks for account info.
                throw new UnsupportedOperationException();
            }

            @Override
            public SettingStore getSettingStore() {
                return store;
            }
        }, new DiscoveryScanScheduleTimeSetting(), new DataStoreScheduleConfig() {
            @Override
            public void startDaily() {
                schedule.add("daily");
            }

            @Override
            public void startProfile(HourMinute time) {
                // %02d pads the minute, so 10:30 reads as profile 10:30 and 9:05 would read as
                // profile 9:05.
                schedule.add(String.format("profile %d:%02d", time.getHour(), time.getMinute()));
            }

            @Override
            public void stop() {
                schedule.add("stop");
            }
        }, StringResource.UNUSED, eventBus);
        // run as Spring runs it after construction
        Method init = DataStoreSchedulerService.class.getDeclaredMethod("initSchedule");
        init.setAccessible(true);
        init.invoke(service);
    }

    private void change(String time) {
        eventBus.post(new SettingsChangedEvent(store(time)));
    }

    private static SettingStore store(String time) {
        SettingStore store = new MapSettingStore();
        new DiscoveryScanScheduleTimeSetting().setValue(store, time);
        return store;
    }
}
