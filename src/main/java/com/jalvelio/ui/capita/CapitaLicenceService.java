/*
 * Decides through the request service whether the Capita configuration can be dropped. If no
 * module needs it, a RemoveCapitaConfigEvent is posted on the event bus. Each controller's module
 * is fetched from the REST endpoint in turn, and its licence state is pushed into that controller.
 * A shared flag starts true, and any module that is licensed or already has user data clears it. A
 * failed check is only logged and posts nothing.
 */
package com.jalvelio.ui.capita;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.capita.CapitaTransferModel;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.rest.RestEndPoint;
import com.google.common.eventbus.EventBus;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class CapitaLicenceService {
    private static final Logger LOGGER = LoggerFactory.getLogger(CapitaLicenceService.class);

    private final StringResource strRes;
    private final EventBus eventBus;
    private final RestTemplate restTemplate;
    private final RestEndPoint restEndPoint;
    private final AsyncRequestService requestService;
    /**
     * One controller per module to check. If the array is empty, the flag stays true and removal
     * is posted.
     */
    private final CapitaViewController[] viewControllers;

    @Autowired
    CapitaLicenceService(StringResource strRes,
                         RestTemplate restTemplate,
                         RestEndPoint restEndPoint,
                         EventBus eventBus,
                         AsyncRequestService requestService,
                         CapitaViewController... viewControllers) {
        this.strRes = strRes;
        this.restTemplate = restTemplate;
        this.restEndPoint = restEndPoint;
        this.requestService = requestService;
        this.eventBus = eventBus;
        this.viewControllers = viewControllers;
    }

    public void checkLicence() {
        requestService.doRequestForObject(() -> {
            // A mutable flag the helper can clear from inside the loop. True means no module seen
            // so far needs its configuration kept.
            AtomicBoolean remove = new AtomicBoolean(true);
            for (CapitaViewController controller : viewControllers) {
                checkModuleLicence(remove, controller);
            }
            return remove.get();
        }, (Boolean canRemove) -> {
            // Runs in the success callback with the final flag.
            if (canRemove) {
                eventBus.post(new RemoveCapitaConfigEvent());
            }
        }, (err) -> LOGGER.error(strRes.getString("capita.licence.check.failed"), err));

    }

    /**
     * One GET per module. Worked case: A is unlicensed with no user and B is unlicensed with a
     * user set. B clears the flag, so nothing is removed.
     */
    private void checkModuleLicence(AtomicBoolean remove, CapitaViewController controller) {
        CapitaTransferModel model = restTemplate.getForObject(restEndPoint.getBaseUri() + "/capita/modules/{module}",
                CapitaTransferModel.class,
                controller.getCapitaModule());
        // Each controller hears its licence state before the overall result is known, whatever the
        // final decision is.
        controller.setLicenced(model.isLicenced());
        // do not remove config for unlicenced module whenever user data has been set
        if (model.isLicenced()) {
            remove.set(false);
        } else {
            if (model.getUser() != null) {
                remove.set(false);
            }
        }
    }
}
