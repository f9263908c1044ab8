/*
 * Root type for the entries of a file tree exchanged as JSON. Jackson reads each object's "type"
 * property and picks one of eight implementing classes by the name registered below. Each of the
 * implementations in this document passes itself to LeafVisitor.visit in accept, so code can
 * branch on the concrete kind without instanceof checks. The nested enums are shared by those
 * implementations as their state, error and malware codes.
 */
package com.jalvelio.dto.files;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonValue;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type"
)
@JsonSubTypes({
        // By default, a "type" value not listed here makes deserialization fail rather than
        // producing a generic Leaf.
        @JsonSubTypes.Type(name = "item", value = LeafItem.class),
        @JsonSubTypes.Type(name = "node", value = LeafNode.class),
        @JsonSubTypes.Type(name = "mount", value = LeafMount.class),
        @JsonSubTypes.Type(name = "network", value = LeafNetworkVolume.class),
        @JsonSubTypes.Type(name = "special", value = LeafSpecialVolume.class),
        @JsonSubTypes.Type(name = "local", value = LeafLocalVolume.class),
        @JsonSubTypes.Type(name = "deleted", value = LeafItemDeleted.class),
        @JsonSubTypes.Type(name = "malware", value = LeafItemMalware.class),
})
public interface Leaf {
    String getName();

    void accept(LeafVisitor visitor);

    // Written to JSON as its lowercase key instead of the constant name; for example, META_CHANGED
    // is written as "meta_changed".
    enum State {
        UNCHANGED("unchanged"),
        ADDED("added"),
        META_CHANGED("meta_changed"),
        DATA_CHANGED("data_changed");

        private final String key;

        State(String key) {
            this.key = key;
        }

        @JsonValue
        public String value() {
            return key;
        }
    }

    // Written by key in the same way as State; for example, PROCESS_FATAL is written as
    // "process_fatal".
    enum Error {
        OFFLINE("offline"),
        LOGICAL("logical"),
        SCAN_ERROR("scan_error"),
        META_ERROR("meta_error"),
        PROCESS_ERROR("process_error"),
        PROCESS_FATAL("process_fatal"),
        SERVER_FATAL("server_fatal");

        private final String key;

        Error(String key) {
            this.key = key;
        }

        @JsonValue
        public String value() {
            return key;
        }
    }

    enum MalwareEntryState {
        DETECTED("detected"),
        QUARANTINED("quarantined"),
        CLEARED("cleared");

        private final String key;

        MalwareEntryState(String key) {
            this.key = key;
        }

        @JsonValue
        public String value() {
            return key;
        }

        /** The state with the given id of the malware index: its position in this list. */
        public static MalwareEntryState byId(int id) {
            // Indexes a fresh copy of the constants in declaration order, so id 1 gives
            // QUARANTINED. An id below 0 or above 2 throws ArrayIndexOutOfBoundsException, and
            // reordering the constants changes which state each id maps to.
            return values()[id];
        }
    }
}
