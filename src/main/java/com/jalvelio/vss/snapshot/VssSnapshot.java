package com.jalvelio.vss.snapshot;

import java.util.UUID;

/**
 * The shadow copy of one volume in a snapshot set, known by its id.
 */
public interface VssSnapshot extends com.jalvelio.vss.VssSnapshot {

    String getVolumeName();

    UUID getId();
}
