/*
 * Builds ListBackupsService on a real backups factory around a locator whose listing is overridden
 * to record the status text at each call. The first listing returns one backup still being
 * finalized and every later listing returns none. This shows whether the service sets the waiting
 * status before it lists again.
 */
package com.jalvelio.agentservice.backup.stored;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvelio.agentservice.cloud.StoragePlatformBackupsFactory;
import com.jalvelio.backup.OnlineBackupLocationFactory;
import com.jalvelio.backup.layout.LayoutService;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.StoragePlatformBackupInfo;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TimeoutTimer;
import com.jalvelio.common.thread.ThreadControl;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.settings.SettingStore;

import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Listing the account's backups while the newest one on the platform is still being finalized. */
class ListBackupsServiceTest {
    @TempDir
    Path folder;

    @Test
    void theWaitForAFinalizingBackupShowsInTheCallersStatusText() throws Exception {
        // The same StatusText goes to the service and is read by the locator.
        StatusText statusText = new StatusText();
        List<String> shown = new ArrayList<>();
        StoragePlatformBackupInfo finalizing = new StoragePlatformBackupInfo();
        // The pending finalize is what makes the service wait and list a second time.
        finalizing.setFinalizePending(true);
        // the platform lists the finalizing backup once, then no backup; each listing notes the status shown
        RemoteBackupLocatorService locator = new RemoteBackupLocatorService(StringResource.UNUSED, null, null) {
            @Override
            public List<StoragePlatformBackupInfo> getRemoteSortedBackups(SettingStore settingStore, AccountCredentials credentials,
                    CancellationToken cancellationToken, boolean suppressInfoLogging, Optional<String> alternateServer) {
                shown.add(statusText.get());
                // After the add, a size of 1 means this is the first call.
                return shown.size() == 1 ? List.of(finalizing) : Collections.emptyList();
            }
        };
        ListBackupsService service = new ListBackupsService(
                new StoragePlatformBackupsFactory(ThreadControl.INSTANCE, StringResource.UNUSED, locator),
                new SecurityServiceProvider(new SecureRandom()), StringResource.UNUSED,
                new LayoutService(StringResource.UNUSED, null, null), null, null, null);

        service.getBackupsInfoResult(new AccountCredentials(UUID.randomUUID(), "key"), new OnlineBackupLocationFactory(folder.resolve("history")),
                Collections.emptyList(), null, statusText, true, TimeoutTimer.DISABLED, null);

        // Expects exactly two listings: no status before the first, and the waiting key before the
        // second. Arrays.asList is used because List.of rejects null.
        assertEquals(Arrays.asList(null, "waiting.for.backup.to.finalize.status"), shown);
    }
}
