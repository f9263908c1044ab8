package com.jalvelio.change;

/**
 * What comparing a scanned entry with its entry in the previous index found.
 */
public interface ChangeEvent {
    void accept(ChangeEventVisitor visitor);
}
