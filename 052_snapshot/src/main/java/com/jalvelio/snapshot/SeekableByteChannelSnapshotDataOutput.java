package com.jalvelio.snapshot;

public class SeekableByteChannelSnapshotDataOutput {
}
