/*
 * Handles the add-share form's commit and cancel. Commit marks the view busy and runs
 * AddNetworkVolumeUiService.addPath through AsyncRequestService. On success it posts an
 * AddNetworkVolumeEvent with the parsed path and clears the form; on failure it logs the error and
 * shows it beside the path. Cancel posts a navigate-to-source event with no source and no refresh.
 * The view registers itself through setView in its constructor, and both handlers depend on that.
 */
package com.jalvelio.ui.networks;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.AsyncRequestService;
import com.google.common.eventbus.EventBus;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AddNetworkVolumeUiController implements NetworkVolumeUiController {
    private static final Logger LOGGER = LoggerFactory.getLogger(AddNetworkVolumeUiController.class);
    private final AddNetworkVolumeUiService service;
    private final AsyncRequestService asyncRequestService;
    private final EventBus eventBus;
    private NetworkVolumeUiView view;
    private final StringResource strRes;

    @Autowired
    public AddNetworkVolumeUiController(AddNetworkVolumeUiService service, AsyncRequestService asyncRequestService,
                                        EventBus eventBus, StringResource strRes) {
        this.service = service;
        this.asyncRequestService = asyncRequestService;
        this.eventBus = eventBus;
        this.strRes = strRes;
    }

    @Override
    public void setView(NetworkVolumeUiView view) {
        this.view = view;
    }

    @Override
    public void onCommit(String path, Optional<String> username, Optional<String> password, boolean isCredentialsEnabled) {

        view.setBusy(true);

        // Passing an empty location makes the service create the share with a POST rather than
        // update an existing one with a PUT.
        asyncRequestService.doRequestForObject(() -> service.addPath(path, username, password, Optional.empty(), isCredentialsEnabled),
                result -> {
                    view.setBusy(false);
                    eventBus.post(new AddNetworkVolumeEvent(result));
                    view.reset();
                },
                ex -> {
                    view.setBusy(false);
                    LOGGER.error(strRes.getString("ui.add.network.volume.failed"), ex);
                    // addPath reports its failures as IllegalArgumentExceptions whose message is
                    // either the first server-reported error or a localized fallback, and that
                    // text is shown against the rejected path.
                    view.setBadPath(path, ex.getMessage());
                });
    }

    @Override
    public void onCancel() {
        eventBus.post(new NetworkVolumeNavigateToSourceEvent(false, Optional.empty()));
        view.reset();
    }
}
