/*
 * Common contract for listing entries. Error gives each failure kind a lowercase key through
 * value(), and the declaration order of Type sets the tie-break order used when sorting leaves.
 */
package com.jalvelio.service.files.model;

public interface Leaf {

    String getName();

    Leaf.Type getType();

    void accept(LeafVisitor visitor);

    enum Error {
        OFFLINE("offline"),
        SCAN_ERROR("scan_error"),
        META_ERROR("meta_error"),
        PROCESS_ERROR("process_error"),
        PROCESS_FATAL("process_fatal"),
        SERVER_FATAL("server_fatal"),
        LOGICAL("logical");

        private final String key;

        Error(String key) {
            this.key = key;
        }

        public String value() {
            return key;
        }
    }

    /**
     * Declaration order matters: LeafComparator compares these to order leaves that share a name.
     */
    enum Type {
        SPECIAL,
        LOCAL,
        NETWORK,
        NODE,
        ITEM
    }

}
