/*
 * Controller behind the network share dialog: bound to its view, it receives the entered share and
 * credentials on commit, or the cancel.
 */
package com.jalvelio.ui.networks;

import java.util.Optional;

/**
 * Handles the network share dialog's buttons.
 */
public interface NetworkVolumeUiController {

    void setView(NetworkVolumeUiView view);

    void onCommit(String path, Optional<String> username, Optional<String> password, boolean isCredentialsEnabled);

    void onCancel();
}
