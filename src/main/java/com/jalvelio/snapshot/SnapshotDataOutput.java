package com.jalvelio.snapshot;

import com.jalvelio.common.channel.DataOutput;

/**
 * The output a payload is written to.
 */
public interface SnapshotDataOutput extends DataOutput {
    /** The number of bytes written so far. */
    @Override
    long position();

    /** Whether truncate may cut back what was written, to drop an unfinished entry. */
    boolean isTruncateSupported();
}
