/*
 * Immutable input for the edit form: the share path to look up and the source object to return to.
 * The edit controller reads only the path and source; username and password are carried alongside.
 */
package com.jalvelio.ui.networks;

import java.util.Optional;

public class NetworkVolumeUiModel {
    private final String networkPath;
    private final Optional<String> userName;
    private final Optional<String> password;
    /**
     * Opaque origin object handed back in NetworkVolumeNavigateToSourceEvent; it must be non-null
     * because the edit controller wraps it with Optional.of.
     */
    private final Object source;

    public NetworkVolumeUiModel(Object source, String networkPath, Optional<String> userName, Optional<String> password) {
        this.source = source;
        this.networkPath = networkPath;
        this.userName = userName;
        this.password = password;
    }

    public Object getSource(){
        return source;
    }

    public String getNetworkPath() {
        return networkPath;
    }

    public Optional<String> getUserName() {
        return userName;
    }

    public Optional<String> getPassword() {
        return password;
    }
}
