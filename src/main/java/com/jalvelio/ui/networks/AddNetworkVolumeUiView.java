/*
 * Add-share form built on NetworkVolumeUiView with the add look. It starts with authentication
 * unchecked and registers itself with its controller. On commit it trims and validates the path,
 * then hands it to AddNetworkVolumeUiController, adding credentials only when authentication is
 * on.
 */
package com.jalvelio.ui.networks;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.images.UiImages;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AddNetworkVolumeUiView extends NetworkVolumeUiView<AddNetworkVolumeUiController> {

    @Autowired
    public AddNetworkVolumeUiView(StringResource strRes,
                                  UiImages uiImages,
                                  AddNetworkVolumeUiController controller) {

        super(strRes, uiImages, controller, new AddLook());

        setAuthCheckBox(false);
        controller.setView(this);
    }

    @Override
    protected void commit() {
        String path = getPath();
        // Trimming before validation means a path typed with surrounding spaces is accepted and
        // sent without them; a null path reaches validation unchanged.
        if (path != null) path = path.trim();

        if (!validation(path))
            return;

        // When authentication is off, username and password are dropped entirely, so the service
        // builds no credentials model.
        if (isAuthenticated()) {
            controller.onCommit(path, Optional.of(getUsername()), Optional.of(getPassword()), isAuthenticated());
        }
        else {
            controller.onCommit(path, Optional.empty(), Optional.empty(), isAuthenticated());
        }
    }

    public void setCancelEnabled(boolean enabled) {
        cancelButton.setEnabled(enabled);
    }
}
