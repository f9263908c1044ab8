/*
 * Listens on the event bus for a loaded backup view, changed options and an invalidated selection,
 * and answers each with the same check. check starts three independent asynchronous reads from the
 * service: the insight scan settings, instant data support and licence, and the archiving model
 * and licence. Each successful read posts one change event for the menu items to follow. A failed
 * read of the first two is only logged, so no event is posted for them.
 */
package com.jalvelio.ui.main;

import com.jalvelio.dto.scan.InsightTransferModel;
import com.jalvelio.dto.stubs.StubTransferModel;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.InvalidateSelectionEvent;
import com.jalvelio.ui.OptionsChangedEvent;
import com.jalvelio.ui.archiving.ArchiveLicenceChangeEvent;
import com.jalvelio.ui.backup.BackupModeInitialisationSucceededEvent;
import com.jalvelio.ui.insight.InsightScanActionChangeEvent;
import com.jalvelio.ui.instantdata.InstantDataSettingsChangeEvent;
import com.jalvelio.ui.rest.RestEndPoint;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Posts what the service reports of archiving, the insight scan and instant data, which the File
 * menu's items follow: when the backup view has loaded and whenever the options or the account change.
 */
@Component
public class FileMenuFeatures {
    private static final Logger LOGGER = LoggerFactory.getLogger(FileMenuFeatures.class);

    private final EventBus eventBus;
    private final AsyncRequestService asyncRequestService;
    private final RestTemplate restTemplate;
    private final RestEndPoint restEndPoint;

    @Autowired
    FileMenuFeatures(EventBus eventBus, AsyncRequestService asyncRequestService, RestTemplate restTemplate,
            RestEndPoint restEndPoint) {
        this.eventBus = eventBus;
        this.asyncRequestService = asyncRequestService;
        this.restTemplate = restTemplate;
        this.restEndPoint = restEndPoint;
        // Registering in the constructor makes the subscriptions live as soon as the bean is
        // built.
        eventBus.register(this);
    }

    @Subscribe
    public void backupModeInitialised(BackupModeInitialisationSucceededEvent event) {
        check();
    }

    @Subscribe
    public void optionsChanged(OptionsChangedEvent event) {
        check();
    }

    /** The account wizard posts it once the account has changed, and the licences with it. */
    @Subscribe
    public void selectionInvalidated(InvalidateSelectionEvent event) {
        check();
    }

    private void check() {
        String base = restEndPoint.getBaseUri();
        // Licensed decides visibility, and discovery disabled greys the item and adds the tooltip
        // key; for example, licensed with discovery disabled shows a disabled item that explains
        // why.
        asyncRequestService.doRequestForObject(
                () -> restTemplate.getForObject(base + "/scans/settings", InsightTransferModel.class),
                insight -> eventBus.post(new InsightScanActionChangeEvent(insight.isLicensed(), !insight.isDiscoveryDisabled(),
                        insight.isDiscoveryDisabled() ? Optional.of("analysis.insight.scan.disabled") : Optional.empty())),
                ex -> LOGGER.warn("Could not read the insight scan settings", ex));
        // The && short-circuits, so the licence is asked only when instant data is supported; a
        // false from either makes the item unusable, with no tooltip.
        asyncRequestService.doRequestForObject(
                () -> restTemplate.getForObject(base + "/instantdata/supported", Boolean.class)
                        && restTemplate.getForObject(base + "/instantdata/licensed", Boolean.class),
                usable -> eventBus.post(new InstantDataSettingsChangeEvent(usable, Optional.empty())),
                ex -> LOGGER.warn("Could not read the instant data licence", ex));
        // Where archiving is not supported the service has no archiving model (404).
        asyncRequestService.doRequestForObject(
                () -> restTemplate.getForObject(base + "/archiving/model", StubTransferModel.class) != null
                        && restTemplate.getForObject(base + "/archiving/licensed", Boolean.class),
                licensed -> eventBus.post(new ArchiveLicenceChangeEvent(licensed)),
                ex -> {
                    // A failed archiving read is expected where archiving is absent, so it is
                    // logged at debug level and turned into a false licence rather than left
                    // without an event.
                    LOGGER.debug("No archiving licence read", ex);
                    eventBus.post(new ArchiveLicenceChangeEvent(false));
                });
    }
}
