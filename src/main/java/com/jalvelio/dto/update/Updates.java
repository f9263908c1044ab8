/*
 * Holds the updates an update check found, each a type and version string pair. The list has no
 * setter, so callers fill it through the live list that getUpdates returns.
 */
package com.jalvelio.dto.update;

import java.util.ArrayList;
import java.util.List;

/**
 * The updates an update check found.
 */
public class Updates {

    /** One update offered by the storage server. */
    public static class Update {
        private String type;
        private String version;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }
    }

    /**
     * Final and created empty, so it is never null.
     */
    private final List<Update> updates = new ArrayList<>();

    public List<Update> getUpdates() {
        return updates;
    }
}
