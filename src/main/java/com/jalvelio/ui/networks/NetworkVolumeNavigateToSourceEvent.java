/*
 * Event asking the UI to return to the screen a network-volume form was opened from; the add form
 * sends no source, and refresh is true only after a successful edit.
 */
package com.jalvelio.ui.networks;

import java.util.Optional;

public class NetworkVolumeNavigateToSourceEvent {
    private final boolean refresh;
    private final Optional<Object> source;

    NetworkVolumeNavigateToSourceEvent(boolean refresh, Optional<Object> source){
        this.refresh = refresh;
        this.source = source;
    }

    public Optional<Object> getSource(){
        return source;
    }

    public boolean refresh(){
        return refresh;
    }
}
