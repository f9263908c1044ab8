/*
 * Holds the bundles of one update, keyed by id, in its own copy of the given map, so later changes
 * to the caller's map do not affect it. unpack applies the same commands to every bundle in
 * HashMap iteration order, which is unspecified.
 */
package com.jalvelio.backup5.updater.model;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class UpdatesModel {

    private Map<BundleId, BundleModel> bundles;

    public UpdatesModel(Map<BundleId, BundleModel> bundles) {
        this.bundles = new HashMap<>(bundles);
    }

    public boolean isEmpty() {
        return bundles.isEmpty();
    }

    public boolean contains(BundleId id) {
        return bundles.containsKey(id);
    }


    /**
     * An id that is not present gives null from the map and so a NullPointerException here;
     * contains tells whether the id is present.
     */
    public File getBundleFile(BundleId id) {
        return bundles.get(id).getFile();
    }

    public void unpack(UnpackCommand... commands) throws IOException {
        for (BundleModel model : bundles.values()) {
            model.unpack(commands);
        }
    }
}
