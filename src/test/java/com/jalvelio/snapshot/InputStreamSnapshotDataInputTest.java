package com.jalvelio.snapshot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/** Payloads downloaded for a restore are read through this input; a short download must end the read. */
class InputStreamSnapshotDataInputTest {

    @Test
    void readingAfterSeekingPastTheEndRaisesEndOfFile() throws Exception {
        InputStreamSnapshotDataInput input = new InputStreamSnapshotDataInput(new ByteArrayInputStream(new byte[] {7, 1, 2, 3}));
        assertEquals(7, input.readInt8());
        input.seek(20);

        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(EOFException.class, input::readInt8));
    }
}
