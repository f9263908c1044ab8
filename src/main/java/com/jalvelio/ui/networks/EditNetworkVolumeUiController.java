/*
 * Drives the edit-share form. load fetches the share's stored settings from the back end and fills
 * the view. onCommit resends the share through AddNetworkVolumeUiService as an update to the
 * location load returned. Calls must come in the order setView, setModel, load, then commit or
 * cancel, because load reads the model and onCommit reads the fetched location. Success and cancel
 * both post a navigate-to-source event carrying the model's source, with refresh set only after a
 * successful save.
 */
package com.jalvelio.ui.networks;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.networks.NetworkRequestLocationModel;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.rest.RestEndPoint;
import com.google.common.eventbus.EventBus;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class EditNetworkVolumeUiController implements NetworkVolumeUiController {
    private static final Logger LOGGER = LoggerFactory.getLogger(EditNetworkVolumeUiController.class);
    /**
     * The placeholder the credentials panel shows for a stored password: fifteen NUL characters.
     * A password still equal to it was left unchanged.
     */
    static final String DEFAULT_PASSWORD = new String(new char[15]);
    private final AddNetworkVolumeUiService service;
    private final AsyncRequestService asyncRequestService;
    private final EventBus eventBus;
    private NetworkVolumeUiView view;
    private final StringResource strRes;
    private NetworkVolumeUiModel model;
    private RestEndPoint restEndPoint;
    private RestTemplate restTemplate;
    /**
     * Set by load; supplies the server-side location used as the PUT target, the stored
     * credentials and whether they are enabled.
     */
    private NetworkRequestLocationModel locationModel;

    @Autowired
    public EditNetworkVolumeUiController(AddNetworkVolumeUiService service, AsyncRequestService asyncRequestService,
                                         EventBus eventBus, StringResource strRes, RestEndPoint restEndPoint,
                                         RestTemplate restTemplate) {
        this.service = service;
        this.asyncRequestService = asyncRequestService;
        this.eventBus = eventBus;
        this.strRes = strRes;
        this.restEndPoint = restEndPoint;
        this.restTemplate = restTemplate;
    }

    @Override
    public void setView(NetworkVolumeUiView view) {
        this.view = view;
    }

    public void load(){

        // The share path itself is POSTed as the request body to look up its stored location and
        // credentials.
        locationModel = restTemplate.postForObject(restEndPoint.getBaseUri() + "/networks/servers/share",
                model.getNetworkPath(), NetworkRequestLocationModel.class);

        view.setNetworkPath(model.getNetworkPath(), false);
        view.errorLabel.setVisible(false);

        // With stored credentials, only the username is shown and the password field gets the
        // placeholder, so the stored password is never placed in the field; without them, both
        // fields are emptied.
        if (locationModel.getCredentials().isPresent()){
            view.setUsername(locationModel.getCredentials().get().getUsername());
            view.setPassword(Optional.empty());
        }
        else{
            view.setUsername("");
            view.setPassword(Optional.of(""));
        }
        view.setAuthCheckBox(locationModel.isCredentialsEnabled());
    }

    @Override
    public void onCommit(String path, Optional<String> username, Optional<String> password, boolean isCredentialsEnabled) {

        view.setBusy(true);

        // Passing the fetched location turns the request into a PUT to that location instead of a
        // new POST.
        asyncRequestService.doRequestForObject(() -> service.addPath(path, username, password,
                Optional.of(locationModel.getLocation()) , isCredentialsEnabled),
                result -> {
                    view.setBusy(false);
                    // refresh is true so the source screen reloads after the update; Optional.of
                    // requires the model's source to be non-null.
                    eventBus.post(new NetworkVolumeNavigateToSourceEvent(true,
                            Optional.of(model.getSource())));
                    view.reset();
                },
                ex -> {
                    view.setBusy(false);
                    LOGGER.error(strRes.getString("ui.add.network.volume.failed"), ex);
                    view.setBadPath(path, ex.getMessage());
                });
    }

    @Override
    public void onCancel() {
        // Unlike the add controller, cancelling leaves the form as loaded; the next setModel
        // reloads every field anyway.
        eventBus.post(new NetworkVolumeNavigateToSourceEvent(false, Optional.of(model.getSource())));
    }

    public void setModel(NetworkVolumeUiModel model) {
        this.model = model;
    }
}
