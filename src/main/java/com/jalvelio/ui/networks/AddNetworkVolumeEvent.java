/*
 * Event that carries the parsed tree path of a newly added network share; the add controller posts
 * it on the event bus.
 */
package com.jalvelio.ui.networks;

import com.jalvelio.common.TreePath;

public class AddNetworkVolumeEvent {
    private final TreePath path;

    AddNetworkVolumeEvent(TreePath path){
        this.path = path;
    }

    public TreePath getPath(){
        return path;
    }
}
