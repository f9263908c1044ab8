/*
 * Supplies network volume names; empty() gives an implementation whose list is always empty.
 */
package com.jalvelio.service.files;

import java.util.Collections;
import java.util.List;

public interface NetworkVolumeManager {

    static NetworkVolumeManager empty() {
        return Collections::emptyList;
    }

    List<String> getNetworkVolumes();

}
