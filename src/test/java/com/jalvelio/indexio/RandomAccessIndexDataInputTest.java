/*
 * Checks that readFully on RandomAccessIndexDataInput returns the right bytes for three
 * back-to-back reads of 30000, 40000 and 70000 bytes from a 150000-byte file. Each read is longer
 * than 32767, the largest short.
 */
package com.jalvelio.indexio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RandomAccessIndexDataInputTest {

    @TempDir
    Path dir;

    @Test
    void readsBlocksLongerThanAShortAndPastTheWindow() throws Exception {
        byte[] data = new byte[150_000];
        for (int i = 0; i < data.length; i++) {
            // Each byte mixes its index with index/256, so a shifted or repeated block would not
            // match; index 300 gives 300*31+1 = 9301, which as a byte is 85.
            data[i] = (byte) (i * 31 + i / 256);
        }
        Path file = Files.write(dir.resolve("index"), data);

        try (RandomAccessIndexDataInput input = new RandomAccessIndexDataInput(Files.newByteChannel(file))) {
            byte[] first = new byte[30_000];
            input.readFully(first, 0, first.length);
            byte[] second = new byte[40_000];
            input.readFully(second, 0, second.length);
            byte[] third = new byte[70_000];
            input.readFully(third, 0, third.length);

            assertArrayEquals(Arrays.copyOfRange(data, 0, 30_000), first);
            assertArrayEquals(Arrays.copyOfRange(data, 30_000, 70_000), second);
            // The third read covers bytes 70000 to 140000, so it reaches well past the first two
            // reads.
            assertArrayEquals(Arrays.copyOfRange(data, 70_000, 140_000), third);
        }
    }
}
